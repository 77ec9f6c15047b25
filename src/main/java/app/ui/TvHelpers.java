package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import app.config.Utils;
import app.decoder.SettingsMigrator;
import app.decoder.Slot;

import com.dorravio.home.HomeOverride;
import com.dorravio.home.R;
import com.dorravio.home.RadioPlayer;
import com.dorravio.home.WallpaperView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TvHelpers {

    public static final String[] fractalNames = { "01-mandelbrot-seahorses.jpg", "02-mandelbrot-elephants.jpg", "03-mandelbrot-spiral.jpg", "04-julia-dendrite.jpg", "05-julia-rabbit.jpg", "06-julia-silk.jpg", "07-burning-ship.jpg", "08-tricorn.jpg", "09-newton.jpg", "10-multibrot.jpg", "11-kaliset.jpg", "12-mandelbrot-antenna.jpg" };
    public static final float[][] fractalPalettes = { { 0.4235f, 0.0471f, 0.8118f, 0.45f, 0.08f, 0.42f, 0.2235f, 0.1569f, 0.2902f, 0.95f, 0.8f, 0.7f }, { 0.2078f, 0.1843f, 0.0588f, 0.45f, 0.22f, 0.05f, 0.6118f, 0.4745f, 0.3647f, 1.0f, 0.95f, 0.7f }, { 0.8078f, 0.8431f, 1.0000f, 0.48f, 0.64f, 0.97f, 0.1098f, 0.1961f, 0.2392f, 0.49f, 0.81f, 1.0f }, { 0.0863f, 0.2078f, 0.1882f, 0.20f, 0.40f, 0.70f, 0.3686f, 0.4980f, 0.9529f, 0.95f, 0.98f, 1.0f }, { 0.3294f, 0.1412f, 0.1412f, 1.0000f, 0.82f, 0.25f, 1.0000f, 0.6118f, 1.0000f, 0.36f, 0.36f, 1.0f }, { 0.6118f, 0.3373f, 1.0000f, 0.35f, 0.15f, 0.55f, 0.1765f, 0.1725f, 0.2980f, 0.95f, 0.85f, 0.7f }, { 0.0400f, 0.0000f, 0.0200f, 0.45f, 0.02f, 0.10f, 0.9000f, 0.1500f, 0.2f, 1.0f, 0.8f, 0.55f }, { 0.0392f, 0.2471f, 0.0667f, 0.08f, 0.32f, 0.18f, 0.3529f, 0.5490f, 0.4f, 0.95f, 0.9f, 0.45f }, { 0.0980f, 1.0000f, 0.8353f, 1.0f, 0.82f, 0.25f, 1.0000f, 0.0392f, 0.4588f, 0.36f, 0.36f, 1.0f }, { 0.2275f, 0.1961f, 0.1059f, 0.55f, 0.20f, 0.08f, 0.7098f, 0.3451f, 0.2784f, 1.0f, 0.88f, 0.65f }, { 0.1647f, 0.2118f, 0.0235f, 0.1f, 0.4f, 0.38f, 0.6314f, 0.9020f, 0.9608f, 0.95f, 0.9f, 0.55f }, { 0.1176f, 0.1961f, 0.2392f, 0.02f, 0.28f, 0.42f, 0.2118f, 0.5137f, 0.9294f, 0.85f, 0.95f, 0.8f }, };

    /**
     * Builds the JSON object that describes the open theme. The wallpaper is referenced by URL together with its type,
     * hash and size rather than inlined.
     */
    public static JSONObject buildThemeJson(ThemePalette palette, HashedPayload wallpaper, String source)
            throws JSONException {
        JSONObject colors;
        try {
            colors = new JSONObject(palette.colors.toString());
        } catch (JSONException e) {
            colors = new JSONObject();
        }
        JSONObject theme = new JSONObject();
        theme.put("schema", "dorravio-theme/1");
        theme.put("name", palette.name);
        theme.put("mode", palette.light ? "light" : "dark");
        theme.put("source", source);
        theme.put("background", colorHex(palette.background));
        theme.put("foreground", colorHex(palette.foreground));
        theme.put("accent", colorHex(palette.accent));
        theme.put("accent2", colorHex(palette.brightMagenta));
        theme.put("colors", colors);
        if (wallpaper != null) {
            theme.put("wallpaper", Utils.singleEntryJson("url", "/v1/theme/wallpaper")
                    .put("type", wallpaper.name)
                    .put("sha256", wallpaper.hash)
                    .put("bytes", wallpaper.data.length));
        } else {
            theme.put("wallpaper", JSONObject.NULL);
        }
        return theme;
    }

    public static String colorHex(int argb) {
        return String.format(Locale.ROOT, "#%06x", argb & 0x00FFFFFF);
    }

    /** Caches the last resolved wallpaper so it isn't re-read on every call. */
    public static volatile Object[] wallpaperCache; // {String key, HashedPayload}

    public static HashedPayload currentWallpaper(Context context) {
        TvSettings s = TvSettings.loadCached(context);

        String wallpaperName = s.wallpaper != null ? s.wallpaper : "";
        File file = null;
        if (wallpaperName.startsWith("/") && s.wallpaperPicked) {
            file = new File(wallpaperName);
        }
        
        if (file != null && !file.isFile()) {
            file = null;
        }
        
        String assetName = null;
        if (file == null) {
            String preferredAsset = wallpaperName.startsWith("/") ? "omarchy" : wallpaperName;
            if ("radiomarchy:fractals".equals(preferredAsset)) {
                preferredAsset = "omarchy";
            }
            assetName = WallpaperView.resolveWallpaper(context, preferredAsset, s.wallpaperBg);
        }
        
        if (file == null && assetName == null) {
            return null;
        }

        String key = file != null ? file.getPath() + "@" + file.lastModified() : Utils.concat("asset:", assetName);
        Object[] cached = wallpaperCache;
        if (cached != null && key.equals(cached[0])) {
            return (HashedPayload) cached[1];
        }
        
        HashedPayload result = null;
        try {
            if (file != null) {
                long fileSize = file.length();
                if (fileSize <= 16777216L) {
                    byte[] bytes = readCapped(new FileInputStream(file));
                    result = new HashedPayload(detectImageType("image/jpeg", bytes), bytes);
                }
            } else {
                byte[] bytes = WallpaperView.readAssetBytes(context, assetName);
                if (bytes != null && bytes.length <= 16777216L) {
                    result = new HashedPayload(detectImageType("image/webp", bytes), bytes);
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        
        wallpaperCache = new Object[] { key, result };
        return result;
    }

    /** Reads the whole stream, failing once more than 16 MiB have been read, and closes it. */
    public static byte[] readCapped(FileInputStream in) throws IOException {
        try (FileInputStream ignored = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() > 16777216L) {
                    throw new IOException("too large");
                }
            }
            return out.toByteArray();
        }
    }

    public static String detectImageType(String fallbackType, byte[] bytes) {
        if (bytes != null && bytes.length >= 12) {
            if ((bytes[0] & 255) == 255 && (bytes[1] & 255) == 216) {
                return "image/jpeg";
            }
            if ((bytes[0] & 255) == 137 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71) {
                return "image/png";
            }
            if (
                bytes[0] == 82
                && bytes[1] == 73
                && bytes[2] == 70
                && bytes[3] == 70
                && bytes[8] == 87
                && bytes[9] == 69
                && bytes[10] == 66
                && bytes[11] == 80
            ) {
                return "image/webp";
            }
        }
        return fallbackType;
    }

    // ─── Launcher takeover -----------------------------------------

    public static void takeOverHome(Context context) throws IOException {
        HomeOverride.suppressUntil = SystemClock.elapsedRealtime() + 4000L;
        SharedPreferences prefs = appPrefs(context);
        LinkedHashSet<String> disabledPkgs = new LinkedHashSet<>();
        try (AdbConnection adb = openAdbConnection(context)) {
            if (
                adb.execShell("pm list packages -d com.google.android.tvlauncher").contains(
                    "package:com.google.android.tvlauncher\n")
                    || adb.execShell("pm list packages -d").contains("package:com.google.android.tvlauncher")
            ) {
                adb.execShell("pm enable --user 0 com.google.android.tvlauncher");
                disabledPkgs.add("com.google.android.tvlauncher");
            }
            String activity = lastLine(adb.execShell(
                "cmd package resolve-activity --brief -a android.intent.action.MAIN "
                    + "-c android.intent.category.HOME com.google.android.tvlauncher"
            ));
            if (activity.startsWith("com.google.android.tvlauncher/")) {
                adb.execShell("cmd package set-home-activity --user 0 ".concat(activity));
            }
            String ourDream = lastLine(adb.execShell("settings get secure screensaver_components"));
            String vendorDream = lastLine(adb.execShell("settings get secure screensaver_default_component"));
            if (!vendorDream.isEmpty() && !"null".equals(vendorDream) && vendorDream.contains("/")) {
                int slash = vendorDream.indexOf('/');
                String vendorDreamPkg = slash > 0 ? vendorDream.substring(0, slash) : vendorDream;
                if (adb.execShell("pm list packages -d").contains("package:" + vendorDreamPkg + "\n")) {
                    adb.execShell("pm enable --user 0 " + vendorDreamPkg);
                    disabledPkgs.add(vendorDreamPkg);
                }
                adb.execShell("settings put secure screensaver_components ".concat(vendorDream));
            }
            prefs.edit()
                .putBoolean("on", true)
                .putStringSet("enabledPkgs", disabledPkgs)
                .putString("ourDream", ourDream)
                .commit();
            adb.execShell("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
        }
    }

    public static boolean restoreHomeLauncher(Context context) throws IOException {
        SharedPreferences prefs = appPrefs(context);
        String ourHomeActivity = context.getPackageName() + "/.MainActivity";
        try (AdbConnection adb = openAdbConnection(context)) {
            Set<String> disabledPkgs = prefs.getStringSet("enabledPkgs", new LinkedHashSet<>());
            for (String pkg : disabledPkgs) {
                adb.execShell("pm disable-user --user 0 " + pkg);
            }
            adb.execShell("cmd package set-home-activity --user 0 " + ourHomeActivity);
            String ourDream = prefs.getString("ourDream", null);
            if (ourDream != null && !ourDream.isEmpty() && !"null".equals(ourDream)) {
                adb.execShell("settings put secure screensaver_components " + ourDream);
            }
            String homeActivity = lastLine(adb.execShell(
                "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME"));
            if (!homeActivity.startsWith(context.getPackageName() + "/")) {
                for (String pkg : disabledPkgs) {
                    adb.execShell("pm enable --user 0 " + pkg);
                }
                if (HomeOverride.instance == null) {
                    return false;
                }
            }
            prefs.edit().putBoolean("on", false).remove("enabledPkgs").commit();
            new File(context.getFilesDir(), "launcher-crashes.txt").delete();
            return true;
        }
    }

    public static AdbConnection openAdbConnection(Context context) throws IOException {
        KeyPair keyPair;
        synchronized (AdbConnection.class) {
            File adbKeyFile = new File(context.getFilesDir(), "adbkey");
            File adbPubFile = new File(context.getFilesDir(), "adbkey.pub");
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                if (adbKeyFile.exists() && adbPubFile.exists()) {
                    try {
                        keyPair = new KeyPair(
                            keyFactory.generatePublic(new X509EncodedKeySpec(AdbConnection.readFileBytes(adbPubFile))),
                            keyFactory.generatePrivate(new PKCS8EncodedKeySpec(AdbConnection.readFileBytes(adbKeyFile)))
                        );
                    } catch (GeneralSecurityException | IOException e) {
                        Log.w("DorraVio", "ADB key unreadable, generating a new one");
                        keyPair = generateAdbKey(adbKeyFile, adbPubFile);
                    }
                } else {
                    keyPair = generateAdbKey(adbKeyFile, adbPubFile);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("ADB key: " + e.getMessage());
            }
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", 5555), 3000);
        } catch (IOException e) {
            socket.close();
            throw new IOException("debugging is off on the TV (port 5555 closed)");
        }
        socket.setSoTimeout(10000);
        AdbConnection adb = new AdbConnection(socket);
        try {
            // CNXN, protocol version 0x01000001, max payload 256 KiB
            adb.writeMessage(1314410051, 16777217, 262144, "host::\u0000".getBytes(StandardCharsets.US_ASCII));
            boolean sentKey = false;
            boolean answered = false;
            while (true) {
                // readMessage carries the message in a mode-0 BitReader: bytePos is the command,
                // bitPos arg0, endPos arg1 and buffer the payload.
                BitReader msg;
                try {
                    msg = adb.readMessage();
                } catch (SocketTimeoutException e) {
                    throw new IOException(sentKey
                        ? "debugging permission wasn't accepted on the TV"
                        : "the TV's ADB didn't respond");
                }
                // CNXN: connected
                if (msg.bytePos == 1314410051) {
                    socket.setSoTimeout(20000);
                    return adb;
                }
                // STLS
                if (msg.bytePos == 1397511251) {
                    throw new IOException("the TV asked for TLS (wireless debugging); use USB debugging");
                }
                // anything but AUTH with a token
                if (msg.bytePos != 1213486401
                    || msg.bitPos != 1) {
                    throw new IOException("unexpected reply from ADB");
                }
                if (!answered) {
                    // AUTH signature over the token
                    adb.writeMessage(1213486401, 2, 0, AdbConnection.signPayload(keyPair.getPrivate(), msg.buffer));
                    answered = true;
                } else if (!sentKey) {
                    // AUTH public key, for the user to accept on the TV
                    adb.writeMessage(1213486401, 3, 0, AdbConnection.encodePublicKey(keyPair.getPublic()));
                    sentKey = true;
                    socket.setSoTimeout(60000);
                } else {
                    throw new IOException("the TV rejected the app's key");
                }
            }
        } catch (IOException e) {
            adb.close();
            throw e;
        }
    }

    // ─── Grok Bot direct (ntfy relay) -------------------------------

    public static GrokReply findReply(String stream, String id) {
        if (stream == null || id == null) {
            return null;
        }
        for (String line : stream.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                JSONObject event = new JSONObject(line);
                if ("message".equals(event.optString("event"))) {
                    GrokReply reply = parseReply(event.optString("message", ""), id);
                    if (reply != null) {
                        return reply;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static BotIntent parseAction(Object raw) {
        if (!(raw instanceof JSONObject)) {
            return null;
        }
        JSONObject action = (JSONObject) raw;
        String type = action.optString("type", "none");
        switch (type) {
            case "play_video": {
                String url = action.optString("url", "").trim();
                if (
                    url.matches("https?://\\S+")
                    && url.length() <= 2000
                ) {
                    return new BotIntent(type, url, sanitizeText(120, action.optString("title", "")), "", "");
                }
                String fallbackQuery = sanitizeText(120, action.optString("query", action.optString("title", "")));
                return fallbackQuery.isEmpty() ? null : new BotIntent("search_youtube", "", "", "", fallbackQuery);
            }
            case "open_app": {
                String appName = sanitizeText(40, action.optString("name", action.optString("app", "")));
                return appName.isEmpty() ? null : new BotIntent(type, "", "", appName, "");
            }
            case "search_youtube": {
                String query = sanitizeText(120, action.optString("query", ""));
                return query.isEmpty() ? null : new BotIntent(type, "", "", "", query);
            }
            default:
                return null;
        }
    }

    public static String sanitizeText(int maxLen, String text) {
        String safe = (text == null)
            ? ""
            : text.replaceAll("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]", "").trim();
        return safe.length() > maxLen ? safe.substring(0, maxLen) : safe;
    }

    public static boolean isValidToken(String token) {
        return token != null && token.matches("[A-Za-z0-9_\\-.]{8,256}");
    }

    public static boolean isValidVoiceId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    /** Builds the speech request body: text capped at 4000 chars, voice "eve" and language "auto" unless valid ones are given. */
    public static String buildTtsRequest(String text, String voiceId, String language) throws JSONException {
        JSONObject request = new JSONObject();
        if (text == null) {
            text = "";
        } else if (text.length() > 4000) {
            text = text.substring(0, 4000);
        }
        return request.put("text", text)
            .put("voice_id", isValidVoiceId(voiceId) ? voiceId : "eve")
            .put("language",
                language == null || language.length() > 35 || !language.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*")
                    ? "auto" : language)
            .toString();
    }

    /** Collects up to 50 distinct valid voice ids from a {@code voices} array. */
    public static ArrayList<String> parseVoiceIds(String json) {
        ArrayList<String> voiceIds = new ArrayList<>();
        try {
            JSONArray voices = new JSONObject(json).optJSONArray("voices");
            for (int i = 0; voices != null && i < voices.length() && voiceIds.size() < 50; i++) {
                JSONObject voice = voices.optJSONObject(i);
                String voiceId = voice != null ? voice.optString("voice_id", "") : "";
                if (isValidVoiceId(voiceId) && !voiceIds.contains(voiceId)) {
                    voiceIds.add(voiceId);
                }
            }
        } catch (Exception ignored) {}
        return voiceIds;
    }

    public static String normalizeVoiceCommand(String raw) {
        String normalized = Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9+ ]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
        StringBuilder out = new StringBuilder();
        for (String word : normalized.split(" ")) {
            String mappedWord = word;
            for (String[] pair : NUMBER_WORDS) {
                if (pair[0].equals(word)) {
                    mappedWord = pair[1];
                    break;
                }
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(mappedWord);
        }
        return out.toString();
    }

    public static String normalizeServer(String server) {
        if (
            server == null || server.length() > 200
                || !server.matches("https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~/-]*)?")
        ) {
            return "https://ntfy.sh/";
        }
        return server.endsWith("/") ? server : server.concat("/");
    }

    public static String lastLine(String s) {
        String[] lines = s.trim().split("\n");
        return lines[lines.length - 1].trim();
    }

    private static KeyPair generateAdbKey(File key, File pub) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        AdbConnection.writeFileAtomic(key, pair.getPrivate().getEncoded());
        AdbConnection.writeFileAtomic(pub, pair.getPublic().getEncoded());
        return pair;
    }

    /** A 5-cell bar plus percentage for a video's saved resume position, or "" when none is saved. */
    public static String progressBar(Context context, String videoId) {
        double[] progress = getResumeProgress(context, videoId);
        if (progress == null) {
            return "";
        }
        int percent = (int) Math.round(progress[0] * 100 / progress[1]);
        int filled = Math.max(0, Math.min(5, (int) Math.round(progress[0] * 5 / progress[1])));
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            bar.append(i < filled ? '█' : '░');
        }
        return bar.append(' ').append(percent).append('%').toString();
    }

    /** Splits text into lines and drops blank lines at the start and end. */
    public static String[] trimBlankLines(String asset) {
        String[] lines = asset.split("\n");
        int first = 0;
        int last = lines.length - 1;
        while (first <= last && lines[first].trim().isEmpty()) {
            first++;
        }
        while (last >= first && lines[last].trim().isEmpty()) {
            last--;
        }
        String[] out = new String[Math.max(0, last - first + 1)];
        System.arraycopy(lines, first, out, 0, out.length);
        return out;
    }

    /**
     * The banner to show for a given skin: a bundled raw text asset, or for the original skin the first five rows of
     * "OMARCHY TV" in block letters.
     */
    public static String bannerText(Context context, String skinId) {
        switch (normalizeSkin(skinId)) {
            case "cinemarchy":
                return readRawText(context, R.raw.cinemarchy); // cinemarchy banner
            case "radiomarchy":
                return readRawText(context, R.raw.radiomarchy); // radiomarchy banner
            case "omarchy":
                return readRawText(context, R.raw.omarchy); // omarchy banner
            case "original": {
                char[][] rows = WordSplitter.toBlockLetters("OMARCHY TV");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < 5; i++) {
                    text.append(new String(rows[i]).replace('#', '█')).append('\n');
                }
                return text.toString();
            }
            default:
                return readRawText(context, R.raw.omarchy_tv); // omarchy-tv banner
        }
    }

    /** Keeps the "crsr_" prefix and, for keys longer than 12 chars, the last four characters visible. */
    public static String maskKey(String key) {
        if (key == null || key.isEmpty()) {
            return "not set";
        }
        String tail = key.length() > 12 ? key.substring(key.length() - 4) : "";
        return (key.startsWith("crsr_") ? "crsr_" : "") + "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022" + tail;
    }

    /** The user-facing explanation when no reply arrives; names ntfy.sh or the reply server when rate limited. */
    public static String grokErrorMessage(String replyServer, boolean rateLimited) {
        boolean onNtfy = "https://ntfy.sh/".equals(normalizeServer(replyServer));
        if (rateLimited) {
            return "No answer from Grok Bot: " + (onNtfy ? "ntfy.sh" : "the reply server") + " is rate limiting this TV"
                + " (HTTP 429)." + (onNtfy
                    ? " Set your own reply server in Settings \u203a Grok Bot diretto, or try again later."
                    : " Try again in a minute.");
        }
        return "No answer from Grok Bot within 90 s. Check the routine and its ntfy step (see docs/GROKBOT-DIRECT.md)."
            .concat(onNtfy
                ? " If ntfy.sh's daily quota ran out, set your own reply server in Settings."
                : "");
    }

    public static JSONObject loadResumeState(Context context) {
        try {
            return new JSONObject(context.getApplicationContext().getSharedPreferences("cine_resume", Context.MODE_PRIVATE)
                .getString("v1", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static double[] getResumeProgress(Context context, String videoId) {
        if (videoId == null) {
            return null;
        }
        JSONObject state = loadResumeState(context);
        JSONObject entry = state.optJSONObject(videoId);
        if (entry == null || entry.optDouble("dur", 0.0) <= 0.0) {
            return null;
        }
        return new double[] { entry.optDouble("pos", 0.0), entry.optDouble("dur", 0.0) };
    }

    public static synchronized void saveResumePosition(Context context, String videoId, double positionSec, double durationSec, String title) {
        if (videoId == null || videoId.isEmpty() || durationSec <= 0.0) {
            return;
        }
        JSONObject state = loadResumeState(context);
        try {
            // Near the start or the end there is nothing worth resuming.
            if (positionSec < 20.0 || positionSec > durationSec * 0.95) {
                state.remove(videoId);
            } else {
                state.put(videoId, new JSONObject()
                    .put("pos", Math.floor(positionSec))
                    .put("dur", Math.floor(durationSec))
                    .put("at", System.currentTimeMillis())
                    .put("title", title == null ? "" : title));
            }
            // Evict the oldest entries beyond 200.
            while (state.length() > 200) {
                String oldestKey = null;
                long oldestAt = Long.MAX_VALUE;
                Iterator<String> keys = state.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    long t = state.optJSONObject(k) != null ? state.optJSONObject(k).optLong("at") : 0L;
                    if (t < oldestAt) {
                        oldestAt = t;
                        oldestKey = k;
                    }
                }
                if (oldestKey == null) {
                    break;
                }
                state.remove(oldestKey);
            }
        } catch (Exception ignored) {}
        context.getApplicationContext().getSharedPreferences("cine_resume", Context.MODE_PRIVATE).edit()
            .putString("v1", state.toString()).apply();
    }

    public static SharedPreferences appPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("originale", Context.MODE_PRIVATE);
    }

    public static LinkedHashMap<String, String> grokHeaders(String token) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json, text/plain");
        headers.put("Authorization", "Bearer " + token);
        headers.put("X-Automation-Key", token);
        return headers;
    }

    public static String buildPollUrl(String server, String requestTopic, long anchorSec) {
        return normalizeServer(server) + requestTopic + "/json?poll=1&since=" + anchorSec;
    }

    public static Bitmap loadFractalBitmap(Context context, int index) {
        long totalMem = 0;
        try { totalMem = FractalView.readTotalMemory(context); } catch (Throwable ignored) {}
        int sample = FractalView.isLowMemory(totalMem) ? 2 : 1;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = Math.max(1, sample);
        Bitmap bmp = null;
        try (InputStream in = context.getAssets().open("fractals/" + fractalNames[Math.floorMod(index, fractalNames.length)])) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception ignored) {}
        return bmp;
    }

    public static void updateNowPlaying(TextView title, TextView subtitle) {
        RadioPlayer player = RadioPlayer.instance;
        PlaybackItem station = player != null ? player.getCurrentStation() : null;
        if (station == null) {
            title.setText("♪ Radio");
            subtitle.setText("");
            return;
        }
        title.setText((player.isPlaying() ? "♫ " : "‖ ") + station.title);
        subtitle.setText(player.stationId != null ? player.getStationName() : station.artist);
    }

    /** Opens the system home-app settings, falling back to a chooser of home activities. */
    public static void openHomeSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = Intent.createChooser(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "Home").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            // nothing could be started: stay put
        }
    }

    public static Slot fetchGrok(String url, String token) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (token != null && token.matches("tk_[A-Za-z0-9]{8,64}")) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            con.setRequestProperty("User-Agent", "DorraVio-grokbot-direct");
            con.setConnectTimeout(8000);
            con.setReadTimeout(10000);
            int code = con.getResponseCode();
            long retryAfter = 0;
            try {
                String ra = con.getHeaderField("Retry-After");
                if (ra != null && ra.trim().matches("\\d{1,6}")) {
                    retryAfter = Long.parseLong(ra.trim());
                }
            } catch (RuntimeException ignored) {}
            if (code != 200) {
                return new Slot(code, retryAfter, "");
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) > 0 && body.size() < 512 * 1024) {
                    body.write(buf, 0, read);
                }
                return new Slot(200, 0L, body.toString("UTF-8"));
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Polls the reply topic for up to 90 s while {@code running} holds, sleeping between attempts; returns the response
     * body once it contains the reply for {@code id}, else null.
     */
    public static String pollGrokReply(String server, String requestTopic,
                                       String id, long anchorSec,
                                       ResourceFetcher fetch, SettingsMigrator sleep,
                                       LongSupplier clock,
                                       BooleanSupplier running,
                                       boolean[] got429) throws InterruptedException {
        long deadline = clock.getAsLong() + 90000L;
        long retryAfter = 0;
        int attempt = 0;
        int code = 200;
        while (running.getAsBoolean() && clock.getAsLong() < deadline) {
            attempt++;
            long wait = 10000L;
            if (code == 429) {
                // After a 429 wait the server's Retry-After (capped at 30 s), or 10 s without one.
                wait = (retryAfter > 0)
                    ? Math.min(retryAfter, 30L) * 1000
                    : 10000L;
            } else if (attempt <= 3) {
                wait = 2000L;
            } else {
                wait = Math.min(10000L, 2000L + 1000L * (attempt - 3));
            }
            sleep.sleepMillis(wait);
            String reply = null;
            int nextCode = 0;
            long ra = 0;
            try {
                String url = buildPollUrl(server, requestTopic, anchorSec);
                Slot res = fetch.fetch(url);
                nextCode = res.index;
                String body = (String) res.value;
                ra = res.timeUs;
                if (nextCode == 429 && got429.length > 0) {
                    got429[0] = true;
                }
                if (nextCode == 200 && TvHelpers.findReply(body, id) != null) {
                    reply = body;
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                nextCode = 0;
            }
            if (reply != null) {
                return reply;
            }
            code = nextCode;
            retryAfter = ra;
        }
        return null;
    }

    public static String readRawText(Context context, int resId) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (Exception ignored) {
        }
        return text.toString();
    }

    /** Generates a 16-character lowercase alphanumeric token. */
    public static String randomToken(SecureRandom rng) {
        StringBuilder sb = new StringBuilder();
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 16; i++) {
            sb.append(abc.charAt(rng.nextInt(abc.length())));
        }
        return sb.toString();
    }

    public static GrokReply parseReply(String body, String id) {
        try {
            JSONObject o = new JSONObject(body);
            if (!id.equals(o.optString("id"))) {
                return null;
            }
            String text = sanitizeText(2000, o.optString("text", ""));
            Object rawAction = o.opt("action");
            BotIntent act = parseAction(rawAction);
            String lang = o.optString("lang", "").trim();
            boolean invalidAction = act == null && rawAction != null
                && rawAction != JSONObject.NULL
                && !"none".equals(rawAction)
                && !"".equals(rawAction)
                && !(rawAction instanceof JSONObject
                && "none".equals(((JSONObject) rawAction).optString("type", "none")));
            return new GrokReply(text, act, invalidAction, lang != null && lang.length() <= 35 && lang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*") ? lang : "");
        } catch (Exception e) {
            return null;
        }
    }

    /** Canonicalizes a skin identifier: "dorravio" maps to "original", unknown values to "omarchy-tv". */
    public static String normalizeSkin(String skin) {
        if ("omarchy".equals(skin)) {
            return "omarchy";
        }
        if ("cinemarchy".equals(skin)) {
            return "cinemarchy";
        }
        if ("radiomarchy".equals(skin)) {
            return "radiomarchy";
        }
        if ("aquarium".equals(skin)) {
            return "aquarium";
        }
        if ("aquarium-classic".equals(skin)) {
            return "aquarium-classic";
        }
        if ("original".equals(skin) || "dorravio".equals(skin)) {
            return "original";
        }
        return "omarchy-tv";
    }

    public static final String[][] NUMBER_WORDS = {
        {"zero", "0"}, {"uno", "1"}, {"una", "1"}, {"due", "2"}, {"tre", "3"}, {"quattro", "4"}, {"cinque", "5"},
        {"sei", "6"}, {"sette", "7"}, {"otto", "8"}, {"nove", "9"}, {"dieci", "10"}, {"one", "1"},
        {"two", "2"}, {"three", "3"}, {"four", "4"}, {"five", "5"}, {"six", "6"}, {"seven", "7"},
        {"eight", "8"}, {"nine", "9"}, {"ten", "10"}, {"plus", "+"}, {"più", "+"}, {"piu", "+"}
    };

    public static final String[] COMMAND_WORDS = { "apri", "avvia", "lancia", "metti", "vai su", "vai a", "guarda", "mostra",
        "fammi vedere", "accendi", "il canale", "canale", "su", "la", "il", "lo", "open", "launch", "start", "play",
        "watch", "show", "go to", "switch to", "the channel", "channel", "the" };

    public static String buildGrokRequest(String q, String lang, String rtopic, String id, ArrayList<String> apps,
                                          String context, String replyServer) throws JSONException {
        JSONArray appList = new JSONArray();
        for (String app : apps) {
            if (app != null && !app.isEmpty() && appList.length() < 80) {
                appList.put(app.length() > 40 ? app.substring(0, 40) : app);
            }
        }
        return new JSONObject()
                .put("question", q == null ? "" : q)
                .put("lang", lang == null || lang.isEmpty() ? "en" : lang)
                .put("reply_topic", rtopic)
                .put("id", id)
                .put("apps", appList)
                .put("context", context)
                .put("reply_server", normalizeServer(replyServer))
                .toString();
    }

}
