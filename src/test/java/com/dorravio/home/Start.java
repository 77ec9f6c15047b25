package com.dorravio.home;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.dreams.DreamService;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import app.ui.BootView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupWindow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The start command: starts one component of the app under Robolectric as Android would, sends it keys and prints
 * what its window shows. Run through surefire, e.g.
 * {@code mvn -q test -Dtest=Start -Dstart=MainActivity -Dkeys=DPAD_DOWN,ENTER -Dextras=key=value -Dhold=30}.
 * -Dstart: a class name (com.dorravio.home is assumed without a package); -Dextras: extras key=value,..., strings
 * unless the key names a type: key:long=1, key:int=1, key:double=1.5, key:bool=true, key:array=a|b|c (String[]),
 * key:intent=ACTION (an Intent); -Daction: the intent action; -Dkeys: key names (KeyEvent's without KEYCODE_),
 * NAME:long for a long press, NAME:shift with shift held, Ns (2s) for N seconds between keys (an accessibility service
 * that filters keys gets them first; they go to the activity in front, HOME sends the home intent);
 * -Ddevice=vendor:product: the keys' input device (hex ids);
 * -Dhold: seconds to keep pumping the main looper, so that the app's servers answer on 127.0.0.1; -Dwait: seconds
 * it runs before the keys (a paired PC connects first);
 * -Dfiles: a directory whose files are copied into the app's files directory first, those of its subdirectories
 * cache, external and shared_prefs into its cache directory (cached downloads), external files directory
 * (dorravio.json) and preferences (settings kept in SharedPreferences, e.g. office.xml), and which gets the files,
 * external files and preferences back after the run;
 * -Dqualifiers: Robolectric qualifiers of the device (e.g. w960dp-h540dp-land-xhdpi for a TV); -Dtouch=false: the
 * window starts outside touch mode, as on a TV, so that views take focus and OK clicks the focused one;
 * -Dapps: launchable apps the package manager reports, package:Label,... (three sample apps by default);
 * -Dvoice: words heard by the speech recognizer that a key starts (a recognition service is installed and the
 * microphone allowed), e.g. -Dvoice=radio, alternatives separated by |;
 * -Dservice: a service of the app started first (OmarchyLink$KeepAlive: the link server for a screen started alone);
 * -Dhome=package/class: a stock home app, the default home; -Dwindow=package/class,...: window-state events for a
 * started accessibility service, a second apart; -Dprocess: the application's process name (it starts again there).
 * The app's own activities and services it starts run, as Android runs them; at the end all are stopped.
 * MediaPlayer plays local PCM WAV files (see MediaFiles). It runs in Robolectric's default graphics mode; on x86,
 * -Drobolectric.graphicsMode=NATIVE also writes the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.MenuWindow.class, Start.TvResources.class, Start.Scripts.class, Start.Components.class,
        Start.Notifications.class, ApkArchives.class, ApkArchives.Session.class})
public class Start {

    /**
     * A menu's window is attached as it is added, before the app focuses its row: on a TV its views are out of touch
     * mode before that too (config_defaultInTouchMode is false there, true here), so the focus the app gives a row as
     * the menu opens holds (without it the window's first frame focused the scroll view, and the first DPAD_DOWN only
     * reached the first row).
     */
    @Implements(android.widget.PopupWindow.class)
    public static class MenuWindow extends ShadowPopupWindow {
        @RealObject android.widget.PopupWindow popup;

        @Filter(order = Filter.Order.AFTER)
        protected void invokePopup(android.view.WindowManager.LayoutParams params) {
            super.invokePopup(params);
            try {
                Object root = popup.getContentView().getRootView().getParent();
                Method traversal = root.getClass().getDeclaredMethod("doTraversal");
                traversal.setAccessible(true);
                traversal.invoke(root);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * -Dtouch=false: a view not yet in a window is outside touch mode too, as on a TV (config_defaultInTouchMode is
     * false there, true here), so the focus an activity gives a button as it is created holds (the ask's most
     * conservative choice).
     */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            if (id == com.android.internal.R.bool.config_defaultInTouchMode && "false".equals(System.getProperty("touch"))) {
                return false;
            }
            return reflector(ResourcesGetter.class, resources).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesGetter {
        @Direct
        boolean getBoolean(int id);
    }

    /** The scripts the app evaluates in a WebView are printed as it evaluates them, shortened. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("script: " + shorten(script));
            super.evaluateJavascript(script, callback);
        }
    }

    /** A notification the app (or a foreground service) posts or cancels is printed. */
    @Implements(NotificationManager.class)
    public static class Notifications extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            System.out.println("notification posted: #" + id + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (text == null ? "" : " · " + text));
        }

        @Implementation
        @Override
        protected void cancel(String tag, int id) {
            super.cancel(tag, id);
            System.out.println("notification cancelled: #" + id);
        }
    }

    /** A component the app enables or disables (setDreamsEnabled's dreams) is printed. */
    @Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Components extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected void setComponentEnabledSetting(ComponentName component, int state, int flags) {
            super.setComponentEnabledSetting(component, state, flags);
            // Robolectric's own calls (as it builds an activity) are left out
            StackTraceElement[] calls = new Throwable().getStackTrace();
            int at = 0;
            while (!calls[at].getClassName().equals("android.app.ApplicationPackageManager")) at++;
            if (calls[at + 1].getClassName().startsWith("org.robolectric.")) return;
            System.out.println("component " + (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "enabled"
                    : state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? "default" : "disabled") + ": "
                    + component.flattenToShortString());
        }
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "MainActivity");
        Class<?> cls = Class.forName(name.contains(".") ? name : "com.dorravio.home." + name);
        Application app = RuntimeEnvironment.getApplication();
        // Frames come as the clock moves, as vsync paces them on a TV: a view that redraws every frame (the radio's
        // fractal) would otherwise keep idle() busy for ever.
        ShadowChoreographer.setPaused(true);
        copyFiles(System.getProperty("files"), app.getFilesDir());
        copyFiles(System.getProperty("files") + "/cache", app.getCacheDir());
        copyFiles(System.getProperty("files") + "/external", app.getExternalFilesDir(null));
        copyFiles(System.getProperty("files") + "/shared_prefs", new File(app.getDataDir(), "shared_prefs"));
        MediaFiles.install();
        installApps(app);
        allowInstalls(app);
        if (System.getProperty("home") != null) installHome(app, System.getProperty("home"));
        if (System.getProperty("process") != null) startProcess(app, System.getProperty("process"));
        String voice = System.getProperty("voice");
        if (voice != null) installRecognizer(app);
        if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        // Android TV is never in touch mode: -Dtouch=false starts the window without it, so focus and OK work (the
        // default graphics mode would start windows outside touch mode, the native one inside: both are set alike)
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .setInTouchMode(!"false".equals(System.getProperty("touch")));
        // -Dservice=NAME: one of the app's services runs first, as Android keeps it running (OmarchyLink$KeepAlive keeps
        // the link to the PC up for the screens that start without the home screen)
        String first = System.getProperty("service");
        if (first != null) startService(new Intent(app, Class.forName(first.contains(".") ? first
                : "com.dorravio.home." + first)));
        Intent intent = new Intent(app, cls);
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) putExtra(intent, pair.substring(0, eq), pair.substring(eq + 1));
        }
        Activity activity = null;
        AccessibilityService keyFilter = null;
        if (Activity.class.isAssignableFrom(cls)) {
            if (intent.getAction() == null) intent.setAction(Intent.ACTION_MAIN);
            stack.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent));
            activity = top().setup().get();
            followFocus(activity);
            // once drawn, the front window gets the focus from the window manager, as on Android (the idle
            // screensaver waits for it)
            idle();
            top().windowFocusChanged(true);
        } else if (Service.class.isAssignableFrom(cls)) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(cls.asSubclass(Service.class), intent);
            Service service = controller.create().get();
            services.put(cls, controller);
            startIds.put(cls, 1);
            if (service instanceof DreamService) {
                controller.bind();
                stack.add(dreamHost((DreamService) service));
                activity = stack.get(0).get();
            } else if (service instanceof AccessibilityService) {
                controller.bind();
                call(service, "onServiceConnected");
                keyFilter = (AccessibilityService) service;
            } else {
                controller.startCommand(0, 1);
            }
            System.out.println("service started: " + cls.getName());
        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            intent.setComponent(new ComponentName(app, cls));
            ((BroadcastReceiver) cls.getDeclaredConstructor().newInstance()).onReceive(app, intent);
            System.out.println("receiver ran: " + cls.getName() + " " + intent.getAction());
        }
        idle();
        printStarted();
        // -Dwait=N: the app runs N seconds before the keys, so that a client (a paired PC) connects first
        if (System.getProperty("wait") != null) System.out.println("started; running " + System.getProperty("wait") + " s before the keys");
        pump(Long.parseLong(System.getProperty("wait", "0")));
        if (System.getProperty("window") != null) windowEvents(keyFilter, System.getProperty("window"));
        int deviceId = inputDevice(System.getProperty("device"));
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            // Ns (e.g. 2s) in the keys: the app runs N seconds before the next key, as a person reads what came up
            if (key.matches("\\d+s")) { System.out.println("wait: " + key); pump(Long.parseLong(key.substring(0, key.length() - 1))); continue; }
            activity = front(activity);
            boolean longPress = key.contains(":long");
            // NAME:shift: the key comes with shift held, as a keyboard's (SEMICOLON:shift types ':')
            int meta = key.contains(":shift") ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
            String code = key.split(":")[0];
            int keyCode = KeyEvent.keyCodeFromString(code.startsWith("KEYCODE_") ? code : "KEYCODE_" + code);
            System.out.println("key: " + key);
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta, deviceId, 0);
            send(keyFilter, activity, down);
            if (longPress) {
                // the key is held: the view's long-press check runs before the first repeat arrives
                run(600);
                KeyEvent repeat = new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, keyCode, 1, meta, deviceId, 0,
                        KeyEvent.FLAG_LONG_PRESS);
                send(keyFilter, activity, repeat);
            }
            send(keyFilter, activity, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
            idle();
            // The key that closes the home screen's boot screen waits for its fade, as a person does
            for (int i = 0; i < 60 && BootView.current != null && BootView.current.dismissing; i++) idle();
            // -Dvoice: the recognizer a key started hears the words (alternatives separated by |)
            SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (voice != null && recognizer != null && !shadowOf(recognizer).isDestroyed()) {
                System.out.println("voice: " + voice);
                Bundle heard = new Bundle();
                heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(voice.split("\\|"))));
                shadowOf(recognizer).triggerOnResults(heard);
                voice = null;
                idle();
            }
            printStarted();
        }
        long hold = Long.parseLong(System.getProperty("hold", "0"));
        // What a held window shows is printed as the hold starts (a menu's pair code, say), as a person sees it
        if (hold > 0 && activity != null && popup(activity) != null) {
            System.out.println("popup (showing, held " + hold + " s):");
            print(popup(activity).getContentView(), "  ");
        }
        pump(hold);
        printStarted();
        activity = front(activity);
        if (activity != null) {
            System.out.println("window of " + activity.getClass().getName() + ":");
            print(activity.getWindow().getDecorView(), "  ");
            // the picture needs Robolectric's native graphics, an opt-in (x86 only): -Drobolectric.graphicsMode=NATIVE
            if (org.robolectric.config.ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                png(activity.getWindow().getDecorView());
            }
        }
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.getContentView() != null) {
            System.out.println("popup (" + (popup.isShowing() ? "showing" : "closed") + "):");
            print(popup.getContentView(), "  ");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog (" + (dialog.isShowing() ? "showing" : "closed") + "):");
            if (dialog.getWindow() != null) print(dialog.getWindow().getDecorView(), "  ");
        }
        stopAll();
        if (!shadowOf(app).getShownToasts().isEmpty()) {
            System.out.println("toasts: " + shadowOf(app).getShownToasts().size() + ", the last: "
                    + ShadowToast.getTextOfLatestToast());
        }
        // The device keeps its files: they go back into -Dfiles=DIR for the next run
        if (System.getProperty("files") != null) {
            copyFiles(app.getFilesDir().getPath(), new File(System.getProperty("files")));
            copyFiles(app.getExternalFilesDir(null).getPath(), new File(System.getProperty("files"), "external"));
            copyFiles(new File(app.getDataDir(), "shared_prefs").getPath(), new File(System.getProperty("files"), "shared_prefs"));
        }
    }

    /**
     * As the dream manager does: the dream's window is a host activity's window (Android's DreamActivity), handed to
     * the dream before the activity shows; showing it attaches the window (onAttachedToWindow), then dreaming starts.
     * Returns the host activity, which keys go to (its window's callback is the dream).
     */
    static Activity attachDream(DreamService dream) throws Exception {
        return dreamHost(dream).get();
    }

    /** The dream's host activity, attached as attachDream tells. */
    static ActivityController<Activity> dreamHost(DreamService dream) throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        Method created = DreamService.class.getDeclaredMethod("onWindowCreated", android.view.Window.class);
        created.setAccessible(true);
        java.lang.reflect.Field after = DreamService.class.getDeclaredField("mDispatchAfterOnAttachedToWindow");
        after.setAccessible(true);
        after.set(dream, (Runnable) () -> {
            try {
                call(dream, "onDreamingStarted");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        created.invoke(dream, host.get().getWindow());
        host.start().resume().visible();
        // the window manager adds the dream's window visible (Robolectric's default graphics mode adds it hidden)
        org.robolectric.util.ReflectionHelpers.setField(host.get().getWindow().getDecorView().getParent(), "mAppVisible", true);
        return host;
    }

    /** The activity the controller holds now: recreate() (a new theme) puts a new one in the old one's place. */
    static Activity current(ActivityController<? extends Activity> controller, Activity activity) {
        if (controller == null || controller.get() == activity) return activity;
        followFocus(controller.get());
        return controller.get();
    }

    /** The main looper runs for this many seconds, as the app's clock goes on. */
    static void pump(long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            run(50);
            printStarted();
            Thread.sleep(50);
        }
    }

    /** The main looper runs this many milliseconds of the app's clock. */
    static void run(long millis) {
        follow(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)));
    }

    /** A call that runs the main looper, where an activity may recreate itself (a new theme as it resumes). */
    static void follow(Runnable call) {
        try {
            call.run();
        } catch (NullPointerException e) {
            // Robolectric's recreate() gives the new window focus before the paused choreographer's next frame
            // has attached it: the frame comes first, then the focus
            if (stack.isEmpty()) throw e;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            top().windowFocusChanged(true).topActivityResumed(true);
        }
    }

    /** -Dfiles=DIR: the files of DIR are copied into the app's files directory before the start. */
    static void copyFiles(String dir, File filesDir) throws Exception {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) return;
        filesDir.mkdirs();
        for (File f : files) {
            if (f.isFile()) java.nio.file.Files.copy(f.toPath(), new File(filesDir, f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void putExtra(Intent intent, String key, String value) {
        int colon = key.indexOf(':');
        String type = colon < 0 ? "" : key.substring(colon + 1);
        key = colon < 0 ? key : key.substring(0, colon);
        switch (type) {
            case "long": intent.putExtra(key, Long.parseLong(value)); break;
            case "int": intent.putExtra(key, Integer.parseInt(value)); break;
            case "double": intent.putExtra(key, Double.parseDouble(value)); break;
            case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
            case "array": intent.putExtra(key, value.split("\\|")); break;
            case "intent": intent.putExtra(key, new Intent(value)); break;
            default: intent.putExtra(key, value);
        }
    }

    /** Each app gets one activity that is both a launcher and a leanback launcher entry. */
    static void installApps(Application app) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String apps = System.getProperty("apps", "com.example.video:Video,com.example.music:Music,com.example.news:News");
        for (String spec : apps.split(",")) {
            if (spec.isEmpty()) continue;
            int colon = spec.indexOf(':');
            String pkg = colon > 0 ? spec.substring(0, colon) : spec;
            ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
            ActivityInfo info = pm.addActivityIfNotPresent(component);
            info.nonLocalizedLabel = colon > 0 ? spec.substring(colon + 1) : pkg;
            info.exported = true;
            for (String category : new String[]{Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(category);
                pm.addIntentFilterForActivity(component, filter);
            }
        }
    }

    /**
     * -Dinstalls=true: the device lets the app install packages (Settings › Install unknown apps), as for an update;
     * -Dsigner=FILE: the installed app is signed with the certificate of this PKCS12 key store (see ApkArchives).
     */
    static void allowInstalls(Application app) throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("installs"));
        ApkArchives.signApp(app, System.getProperty("signer"));
    }

    /** -Dvoice: the device has a speech recognition service and the app may use the microphone. */
    static void installRecognizer(Application app) {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.RecognitionService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /** Robolectric's Activity.getCurrentFocus answers a field of its own; this keeps it on the focused view. */
    static void followFocus(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener((oldFocus, newFocus) -> shadowOf(activity).setCurrentFocus(newFocus));
    }

    static void idle() {
        // one frame passes: the window is laid out and drawn
        run(17);
    }

    static Dialog keyDialog;

    /**
     * -Ddevice=vendor:product (hex ids): the keys come from an input device with these ids, as from a remote the
     * system knows; otherwise from the virtual keyboard.
     */
    static int inputDevice(String ids) {
        if (ids == null) return android.view.KeyCharacterMap.VIRTUAL_KEYBOARD;
        String[] pair = ids.split(":");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class))
                .addInputDevice(org.robolectric.shadows.InputDeviceBuilder.newBuilder().setId(1).setName("remote")
                        .setVendorId(Integer.parseInt(pair[0], 16)).setProductId(Integer.parseInt(pair[1], 16))
                        .setSources(android.view.InputDevice.SOURCE_KEYBOARD).build());
        return 1;
    }

    /** A started accessibility service that filters keys sees each key first, as the system hands it over. */
    static boolean filter(AccessibilityService service, KeyEvent event) throws Exception {
        if (service == null) return false;
        // Robolectric answers KeyEvent.getDevice from its shadow: the device of the event's id
        shadowOf(event).setDevice(android.view.InputDevice.getDevice(event.getDeviceId()));
        Method onKey = AccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        onKey.setAccessible(true);
        boolean consumed = (Boolean) onKey.invoke(service, event);
        System.out.println("  " + service.getClass().getSimpleName() + (consumed ? " consumed " : " passed on ")
                + (event.getAction() == KeyEvent.ACTION_UP ? "up" : "down"));
        return consumed;
    }

    static void dispatch(Activity activity, KeyEvent event) throws Exception {
        if (activity == null) return;
        // While a popup window (a menu) is showing, keys go to its window, as they do on Android.
        android.widget.PopupWindow popup = popup(activity);
        // and while a dialog is showing, to the dialog; a key's up goes where its down went
        Dialog dialog = event.getAction() == KeyEvent.ACTION_UP ? keyDialog : ShadowDialog.getLatestDialog();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (dialog != null && !dialog.isShowing()) dialog = null;
            // of a menu and a dialog that both show, the window added last is on top and takes the keys
            if (dialog != null && popup != null && !above(dialog.getWindow().getDecorView(), popup.getContentView().getRootView())) dialog = null;
            keyDialog = dialog;
        }
        if (dialog != null) popup = null;
        View root = popup != null ? popup.getContentView().getRootView()
                : dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        leaveTouchMode(root);
        boolean handled = popup != null ? root.dispatchKeyEvent(event)
                : dialog == null ? activity.dispatchKeyEvent(event) : dialog.dispatchKeyEvent(event);
        // a D-pad press no view took moves focus to the next view that way, as ViewRootImpl's last input stage does
        int direction = event.getAction() != KeyEvent.ACTION_DOWN || handled ? 0
                : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = direction == 0 ? null : root.findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (next != null && next != focused) next.requestFocus(direction);
        // a menu the key opened comes up out of touch mode too, its first row focused
        if (popup(activity) != null) leaveTouchMode(popup(activity).getContentView().getRootView());
    }

    /** Whether window a was added after window b, so that it shows above it. */
    static boolean above(View a, View b) {
        java.util.List<?> windows = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        return windows.indexOf(a) > windows.indexOf(b);
    }

    /** The popup window (a menu) showing over the activity, or null. */
    static android.widget.PopupWindow popup(Activity activity) {
        android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /**
     * A key from a remote takes a window out of touch mode, as Android's input stages do before the key reaches
     * it; out of touch mode a window with nothing focused focuses its first focusable view.
     */
    static void leaveTouchMode(View root) throws Exception {
        if (root.isInTouchMode() && root.getViewRootImpl() != null) {
            Method leave = root.getViewRootImpl().getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
            leave.setAccessible(true);
            leave.invoke(root.getViewRootImpl(), false);
        }
    }

    static void call(Object target, String method) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(method);
                m.setAccessible(true);
                m.invoke(target);
                return;
            } catch (NoSuchMethodException ignored) {
            }
        }
    }

    /**
     * What the app started, stopped, finished or posted since the last look, as Android acts on it: its own
     * activities and services run (the others are printed), finished ones close.
     */
    static void printStarted() throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            if (!open(i)) System.out.println("started activity: " + i + " " + i.getExtras());
        }
        for (Intent i = shadow.getNextStartedService(); i != null; i = shadow.getNextStartedService()) {
            if (!startService(i)) System.out.println("started service: " + i + " " + i.getExtras());
        }
        for (Intent i = shadow.getNextStoppedService(); i != null; i = shadow.getNextStoppedService()) {
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(i, 0);
            if (resolved != null) stopService(Class.forName(resolved.serviceInfo.name), "stopped");
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> s : new ArrayList<>(services.entrySet())) {
            if (shadowOf(s.getValue().get()).isStoppedBySelf()) stopService(s.getKey(), "stopped itself");
        }
        closeFinished();
    }

    /** The app's activities as Android's task keeps them: the last one is in front and takes the keys. */
    static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

    static ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity that takes the keys: the front one of the stack, else the one given while it lives. */
    static Activity front(Activity activity) {
        if (!stack.isEmpty()) return current(top(), activity);
        return activity == null || activity.isDestroyed() ? null : activity;
    }

    /**
     * An intent for one of the app's own activities: Android creates it and resumes it in front, or hands the one
     * running its new intent (singleTop at the front, singleTask, CLEAR_TOP; those above it close). Returns false for
     * another app's activity.
     */
    static boolean open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo info = resolved == null ? null : resolved.activityInfo;
        if (info == null || !app.getPackageName().equals(info.packageName)) return false;
        Class<? extends Activity> cls = Class.forName(info.targetActivity != null ? info.targetActivity : info.name)
                .asSubclass(Activity.class);
        int at = stack.size() - 1;
        while (at >= 0 && stack.get(at).get().getClass() != cls) at--;
        boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (at >= 0 && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            for (int i = stack.size() - 1; i > at; i--) stack.get(i).get().finish();
            if (!singleTop) stack.get(at).get().finish();
            closeFinished();
        }
        if (at >= 0 && at == stack.size() - 1 && singleTop) {
            System.out.println("new intent to " + cls.getName() + ": " + intent + " " + intent.getExtras());
            newIntent(top(), intent);
            idle();
            return true;
        }
        push(cls, intent);
        return true;
    }

    /**
     * The running activity takes a new intent. A recreate() that follows uses the intent the activity holds then (its
     * setIntent), as Android's relaunch does; Robolectric's would build the new one from the first intent.
     */
    static void newIntent(ActivityController<? extends Activity> controller, Intent intent) {
        controller.newIntent(intent);
        org.robolectric.util.ReflectionHelpers.setField(controller, "intent", controller.get().getIntent());
    }

    /** A new activity comes in front: the one below pauses, the new one starts and resumes, then the one below stops. */
    static void push(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : top();
        // the intent as it was sent: the new activity may take extras out of it (MainActivity's action)
        String sent = intent + " " + intent.getExtras();
        if (below != null) below.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        idle();
        top().windowFocusChanged(true);
        if (below != null) below.windowFocusChanged(false).stop();
        System.out.println("keys go to " + cls.getName() + " (started: " + sent + ")");
    }

    /** A finished activity (finish(), BACK) closes; the one below comes back to the front and takes the keys. */
    static void closeFinished() {
        ActivityController<? extends Activity> front = stack.isEmpty() ? null : top();
        ArrayList<ActivityController<? extends Activity>> closing = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) closing.add(stack.remove(i));
        }
        boolean frontCloses = closing.contains(front);
        if (frontCloses) front.pause();
        if (frontCloses && !stack.isEmpty()) follow(() -> top().restart().resume().windowFocusChanged(true));
        for (ActivityController<? extends Activity> activity : closing) {
            System.out.println("activity finished: " + activity.get().getClass().getName());
            activity.stop().destroy();
        }
        if (frontCloses) System.out.println("keys go to " + (stack.isEmpty() ? "no activity" : top().get().getClass().getName()));
    }

    /** The app's running services by class: Android keeps one of each and hands it each start with a new id. */
    static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    static final Map<Class<?>, Integer> startIds = new LinkedHashMap<>();

    /** An intent for one of the app's own services: it is created if it isn't running, then started. */
    static boolean startService(Intent intent) throws Exception {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (resolved == null || !RuntimeEnvironment.getApplication().getPackageName().equals(resolved.serviceInfo.packageName)) {
            return false;
        }
        Class<? extends Service> cls = Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(cls);
        if (service == null) services.put(cls, service = Robolectric.buildService(cls, intent).create());
        System.out.println("service started: " + cls.getName() + " " + intent.getAction());
        startIds.merge(cls, 1, Integer::sum);
        service.withIntent(intent).startCommand(0, startIds.get(cls));
        return true;
    }

    /** A service stopped (by the app, or by itself with its latest start id) is destroyed. */
    static void stopService(Class<?> cls, String how) {
        ServiceController<? extends Service> service = services.get(cls);
        int id = service == null ? 0 : shadowOf(service.get()).getStopSelfId();
        if (service == null || id != 0 && id != startIds.get(cls) && "stopped itself".equals(how)) return;
        services.remove(cls);
        startIds.remove(cls);
        System.out.println("service " + how + ": " + cls.getName());
        service.destroy();
    }

    /**
     * A key goes to the accessibility service that filters keys first, then to the front window; HOME, which the
     * system keeps, sends the home intent as it is released.
     */
    static void send(AccessibilityService keyFilter, Activity activity, KeyEvent event) throws Exception {
        boolean taken = filter(keyFilter, event);
        if (event.getKeyCode() != KeyEvent.KEYCODE_HOME) {
            dispatch(activity, event);
        } else if (!taken && event.getAction() == KeyEvent.ACTION_UP) {
            RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        }
    }

    /** -Dhome=package/class: a stock home app, set as the current default home (as the system's chooser does). */
    static void installHome(Application app, String home) {
        ComponentName component = ComponentName.unflattenFromString(home);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        app.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, component);
    }

    /**
     * -Dprocess=NAME: the app runs in this process of its own (Robolectric's application process name) and its
     * application starts there; prints the WebView data directory suffix that start set.
     */
    static void startProcess(Application app, String name) throws Exception {
        ShadowApplication.setProcessName(name);
        app.onCreate();
        Method suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix");
        suffix.setAccessible(true);
        System.out.println("process " + Application.getProcessName() + ": WebView data directory suffix " + suffix.invoke(null));
    }

    /**
     * -Dwindow=package/class,...: the started accessibility service hears that each of these activities came to the
     * front (a window-state event), a second apart.
     */
    static void windowEvents(AccessibilityService service, String windows) throws Exception {
        for (String window : windows.split(",")) {
            ComponentName component = ComponentName.unflattenFromString(window);
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(component.getPackageName());
            event.setClassName(component.getClassName());
            System.out.println("window state changed: " + component.flattenToShortString());
            if (service != null) service.onAccessibilityEvent(event);
            printStarted();
            run(1000);
        }
    }

    /**
     * At the end Android stops what runs, and what that prints shows: a dream stops dreaming, the activities close,
     * the services are unbound and destroyed.
     */
    static void stopAll() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            if (!(service.get() instanceof DreamService)) continue;
            System.out.println("dream ends: " + service.get().getClass().getName());
            call(service.get(), "onDreamingStopped");
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            System.out.println("activity finished: " + stack.get(i).get().getClass().getName());
            stack.get(i).get().finish();
            if (i == stack.size() - 1) stack.get(i).pause();
            stack.get(i).stop().destroy();
        }
        stack.clear();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> service : services.entrySet()) {
            if (service.getValue().get() instanceof DreamService || service.getValue().get() instanceof AccessibilityService) {
                service.getValue().unbind();
            }
            System.out.println("service destroyed: " + service.getKey().getName());
            service.getValue().destroy();
        }
        idle();
    }

    /** A script or text on one line, cut to 160 characters. */
    static String shorten(String text) {
        String line = text.replaceAll("\\s+", " ").trim();
        return line.length() <= 160 ? line : line.substring(0, 159) + "…";
    }

    static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        if (view.isFocused()) line.append(" FOCUSED");
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
            // loadDataWithBaseURL leaves its history URL as the WebView's URL
            line.append(" loaded ").append(data != null && java.util.Objects.equals(data.historyUrl, web.getUrl())
                    ? "data, base " + data.baseUrl : web.getUrl())
                    .append(", user agent ").append(web.getSettings().getUserAgentString());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    static void png(View view) {
        try {
            int w = view.getWidth() > 0 ? view.getWidth() : 1920;
            int h = view.getHeight() > 0 ? view.getHeight() : 1080;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window picture: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no window picture: " + e);
        }
    }
}
