/*
 * Handles clicks on the entries of the home screen's quick menus. Each kind opens a popup, runs a
 * named command, asks for a permission or opens a system settings screen. All kinds go through the
 * owner's MainActivity. The popup kinds replace the activity's shared menuPopup, so only one such
 * popup is on screen.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.Locale;

public final class MenuClickListener implements View.OnClickListener {
    /**
     * Picks the action in onClick: 0 to 9 have set meanings, and any other value opens Bluetooth
     * settings.
     */
    public final int kind;
    public final SpeechCallbackImpl owner;

    public MenuClickListener(SpeechCallbackImpl speechcallbackimpl, int i) {
        kind = i;
        owner = speechcallbackimpl;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0: {
            owner.activity.showInputSourceMenu();
            return;
        }

        case 1: {
            MainActivity mainactivity = owner.activity;
            // Any showing popup is dismissed before menuPopup is replaced. Otherwise the old one
            // would stay on screen with no reference left.
            if (mainactivity.menuPopup != null && mainactivity.menuPopup.popup.isShowing())
                mainactivity.menuPopup.dismiss();
            mainactivity.menuPopup = new ContextMenuPopup(mainactivity, 420);
            MenuBuilder optionsbuilder = new MenuBuilder(mainactivity.getString(R.string.menu_game_controller).toLowerCase(Locale.ROOT));
            // With no PCs known, the menu only holds a hint section. With PCs, it gets the
            // multiplayer item and the arcade section.
            if (!LinkService.hasPcs()) {
                String s1 = mainactivity.getString(R.string.menu_multiplayer_pc_hint);
                optionsbuilder.addSection(s1);
            } else {
                String s2 = mainactivity.getString(R.string.menu_multiplayer);
                optionsbuilder.addItem(s2, null, new MenuActions(mainactivity, 6));
                String s3 = mainactivity.getString(R.string.arcade_multi_section);
                optionsbuilder.addSection(s3);
            }
            mainactivity.menuPopup.show(mainactivity.anchorView, optionsbuilder);
            return;
        }

        case 2: {
            MainActivity mainactivity6 = owner.activity;
            if (mainactivity6.menuPopup != null && mainactivity6.menuPopup.popup.isShowing())
                mainactivity6.menuPopup.dismiss();
            mainactivity6.menuPopup = new ContextMenuPopup(mainactivity6, 520);
            TvSettings tvsettings2 = TvSettings.loadCached(mainactivity6);
            MenuBuilder optionsbuilder5 = new MenuBuilder(mainactivity6.getString(R.string.wm_weather_settings));
            String s15 = HomeUtils.locationName(mainactivity6, tvsettings2);
            String s16 = mainactivity6.getString(R.string.wm_city);
            // For example "City: —" when no place name resolves. " (auto)" is added while
            // weatherLat is NaN, which means no fixed coordinates are set.
            s16 = (new StringBuilder()).append(s16).append(": ").append(((String) (s15.isEmpty() ? "\u2014" : ((Object) (s15))))).append(Double.isNaN(tvsettings2.weatherLat) ? " (auto)" : "").toString();
            optionsbuilder5.addSection(s16);
            String s17 = mainactivity6.getString(R.string.wm_set_city);
            optionsbuilder5.addItem(s17, null, new MenuActions(mainactivity6, 10));
            String s18 = mainactivity6.getString(R.string.wm_color_temp);
            optionsbuilder5.addItem(s18, null, new MenuActions(mainactivity6, 11));
            String s19 = mainactivity6.getString(R.string.units);
            String s20;
            // The item shows the current unit as its value; its MenuActions kind 12 handles the
            // change.
            if (tvsettings2.useFahrenheit)
                s20 = "\260F";
            else
                s20 = "\260C";
            optionsbuilder5.addItem(s19, s20, new MenuActions(mainactivity6, 12));
            mainactivity6.menuPopup.show(mainactivity6.anchorView, optionsbuilder5);
            return;
        }

        case 3: {
            owner.activity.showMenu("ai", null);
            return;
        }

        case 4: {
            owner.activity.showMenu(null, null);
            return;
        }

        case 5:
            // Kinds 5 to 9 each pass a fixed command id to the owner's runCommand.
            owner.runCommand("grokbot-companion");
            return;

        case 6:
            owner.runCommand("spacex-tv");
            return;

        case 7:
            owner.runCommand("cinemarchy");
            return;

        case 8:
            owner.runCommand("radio");
            return;

        case 9:
            owner.runCommand("arcade");
            return;

        case 10: {
            int j = Build.VERSION.SDK_INT;
            MainActivity mainactivity4 = owner.activity;
            // The location prompt shows only on API 26 and up, only when the permission is not
            // granted (0 means granted), and only once. askedLocation is saved before the request,
            // so a denial is never asked again. In every other case Wi-Fi settings open.
            if (j >= 26 && mainactivity4.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0 && !mainactivity4.getPreferences(0).getBoolean("askedLocation", false)) {
                mainactivity4.getPreferences(0).edit().putBoolean("askedLocation", true).apply();
                mainactivity4.requestPermissions(new String[] {
                    "android.permission.ACCESS_FINE_LOCATION"
                }, 7);
                return;
            } else {
                Intent intent1 = new Intent("android.settings.WIFI_SETTINGS");
                mainactivity4.launchOrToast(intent1);
                return;
            }
        }

        default: {
            // Try each Bluetooth/accessory settings screen until one opens
            Intent aintent[] = {
                new Intent("android.settings.BLUETOOTH_SETTINGS"), new Intent("com.android.tv.settings.accessories.ADD_ACCESSORY"), (new Intent()).setClassName("com.android.tv.settings", "com.android.tv.settings.accessories.AddAccessoryActivity"), new Intent("android.settings.CONNECTED_DEVICES_SETTINGS"), new Intent("android.settings.SETTINGS")
            };
            Context context = owner.activity;
            int l = 0;
            while (l < 5) {
                Intent intent = aintent[l];
                try {
                    // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK. A failed start moves to the
                    // next screen in order, and the first one that starts ends the method.
                    context.startActivity(intent.addFlags(0x10000000));
                } catch (Exception exception2) {
                    l++;
                    continue;
                }
                return;
            }
            // Reached only when all five intents threw.
            Toast.makeText(context, R.string.no_bluetooth_settings_tv, 0).show();
            return;
        }
        }
    }
}
