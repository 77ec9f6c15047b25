/*
 * Finds, downloads, checks and installs a newer release of this app through the GitHub releases
 * API. fetchLatestRelease reads the release list, and selectNewestRelease picks the
 * highest-versioned matching APK asset that is strictly newer than the installed versionName.
 * downloadApk streams that asset to the cache with size caps and HTTPS-only redirects, posts
 * progress, and runs an optional SHA-256 check plus package, versionCode and signer checks;
 * installApk then writes the file into a PackageInstaller session. The chosen asset travels in a
 * TrackInfo whose durationMs holds the size, title the version, artist the download URL and uri
 * the hex digest.
 */
package app.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.Updater$Done;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UpdateHelper {
    /**
     * Asset names must look like dorravio-release-1.4.2.apk or dorravio-release-1.4.2-rc.1.apk.
     * Group 1 is the version without a v prefix.
     */
    public static final Pattern releaseApkPattern = Pattern.compile("^omarchytv-release-(\\d+\\.\\d+\\.\\d+(?:-[0-9A-Za-z.]+)?)\\.apk$");
    /**
     * Groups 1 to 3 are major, minor and patch, and group 4 is the optional suffix after a dash; a
     * leading v is accepted, so v1.4.2 and 1.4.2 parse alike.
     */
    public static final Pattern versionPattern = Pattern.compile("^v?(\\d+)\\.(\\d+)\\.(\\d+)(?:-(.+))?$");

    /**
     * Returns null when no listed asset is newer than the installed version; network and JSON
     * errors propagate as exceptions, and only the first 30 releases returned are considered.
     */
    public static TrackInfo fetchLatestRelease(Context context) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)(new URL("https://api.github.com/repos/example-user/dorravio/releases?per_page=30")).openConnection();

        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", "DorraVio");

            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];

                int read;
                // A read of 0 or -1 ends the loop; the size check runs after each chunk, so the
                // listing is refused as soon as the buffer passes the cap.
                while ((read = input.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                    // refuse release listings larger than 4 MiB
                    if ((long)buffer.size() > 4194304L) {
                        throw new Exception("too large");
                    }
                }

                TrackInfo release = selectNewestRelease(new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8)), getInstalledVersion(context));
                return release;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Compares major, minor, patch and the release flag from parseVersionNumbers, then the
     * suffixes. For example, 1.4.2 against 1.4.2-rc.1 differs in the fourth slot, 1 against 0, and
     * returns 1; unparseable input becomes -1.0.0 and sorts below any valid version.
     */
    public static int compareVersions(String first, String second) {
        long[] firstParts = parseVersionNumbers(first);
        long[] secondParts = parseVersionNumbers(second);

        int i;
        for(i = 0; i < 4; ++i) {
            if (firstParts[i] != secondParts[i]) {
                return firstParts[i] < secondParts[i] ? -1 : 1;
            }
        }

        // Reached only when all four slots match, so both strings carry a suffix or neither does;
        // suffixes compare with String.compareTo, so rc.1 against rc.2 gives -1.
        String firstPreRelease = parsePreRelease(first);
        String secondPreRelease = parsePreRelease(second);
        if (!firstPreRelease.isEmpty() && !secondPreRelease.isEmpty()) {
            i = firstPreRelease.compareTo(secondPreRelease);
            return Integer.signum(i);
        } else {
            return 0;
        }
    }

    /**
     * Any lookup failure yields 0.0.0; a null versionName passes through, and parseVersionNumbers
     * treats it as unparseable.
     */
    public static String getInstalledVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    /**
     * Does blocking network and file I/O, so it must run off the main thread. It returns the
     * cached update.apk, overwritten on each call, only when every check passes, and every failed
     * check throws.
     */
    public static File downloadApk(Context context, TrackInfo release, MenuActions actions) throws Exception {
        // updates larger than 128 MiB are refused
        if (release.durationMs > 134217728L) {
            throw new Exception("too large");
        } else {
            File apkFile = new File(context.getCacheDir(), "update.apk");
            URL url = new URL(release.artist);
            HttpURLConnection connection = null;

            // follow at most five redirects by hand, and only to HTTPS
            for(int attempt = 0; attempt < 5; ++attempt) {
                connection = (HttpURLConnection)url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "DorraVio");
                int responseCode = connection.getResponseCode();
                if (responseCode / 100 != 3) {
                    break;
                }

                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || !location.startsWith("https://")) {
                    throw new Exception("bad redirect");
                }

                url = new URL(location);
            }

            // Only a final 200 proceeds; any other status ends in an exception naming HTTP and the
            // code.
            if (connection != null && connection.getResponseCode() == 200) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Prefers the server's Content-Length and falls back to the size listed in the
                // release; if neither is above zero, every progress value is -1.
                long expectedLength = connection.getContentLengthLong() > 0L ? connection.getContentLengthLong() : release.durationMs;

                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    long total = 0L;
                    int lastPercent = -1;

                    while ((read = input.read(buffer)) > 0) {
                        total += read;
                        // The cap is rechecked on bytes actually received, since the listed size
                        // and headers may differ from the body.
                        if (total > 134217728L) {
                            throw new Exception("too large");
                        }

                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        int percent;
                        if (expectedLength > 0L) {
                            // For example, 32 MiB received of an expected 64 MiB gives 50; each
                            // change is posted through the activity handler as a MainActivityTask
                            // with mode 2.
                            percent = (int)(total * 100L / expectedLength);
                        } else {
                            percent = -1;
                        }

                        // report progress only when the percentage changes
                        if (percent != lastPercent) {
                            MainActivity activity = actions.activity;
                            activity.handler.post(new MainActivityTask(activity, percent, 2));
                            lastPercent = percent;
                        }
                    }
                } finally {
                    connection.disconnect();
                }

                String expectedHash = release.uri;
                // An empty expected hash, as when the listing had no sha256 digest, skips this
                // check; otherwise the lower-case hex of the file's SHA-256 must match exactly.
                if (!expectedHash.isEmpty()) {
                    byte[] hash = digest.digest();
                    StringBuilder hex = new StringBuilder();

                    for(int i = 0; i < hash.length; ++i) {
                        // Writes two zero-padded hex digits per byte, giving 64 characters for
                        // SHA-256.
                        hex.append(String.format(Locale.ROOT, "%02x", hash[i]));
                    }

                    if (!expectedHash.equals(hex.toString())) {
                        throw new Exception(context.getString(R.string.update_verify_failed));
                    }
                }

                PackageManager packageManager = context.getPackageManager();
                int flags;
                // signing certificates from Android 9 on, plain signatures before
                if (Build.VERSION.SDK_INT >= 28) {
                    flags = 134217728;
                } else {
                    flags = 64;
                }

                // The downloaded archive must parse, carry this app's package name and have a
                // strictly higher versionCode than the installed one.
                PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
                PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), flags);
                String failure = context.getString(R.string.update_verify_failed);
                if (archiveInfo != null && context.getPackageName().equals(archiveInfo.packageName)) {
                    if (archiveInfo.versionCode <= installedInfo.versionCode) {
                        throw new Exception(failure);
                    } else {
                        Signature[] installedSigners;
                        if (Build.VERSION.SDK_INT >= 28) {
                            if (installedInfo.signingInfo != null) {
                                installedSigners = installedInfo.signingInfo.getApkContentsSigners();
                            } else {
                                installedSigners = null;
                            }
                        } else {
                            installedSigners = installedInfo.signatures;
                        }

                        Signature[] archiveSigners;
                        if (Build.VERSION.SDK_INT >= 28) {
                            if (archiveInfo.signingInfo != null) {
                                archiveSigners = archiveInfo.signingInfo.getApkContentsSigners();
                            } else {
                                archiveSigners = null;
                            }
                        } else {
                            archiveSigners = archiveInfo.signatures;
                        }

                        // the update must carry exactly the installed app's signers
                        if (installedSigners != null && archiveSigners != null && archiveSigners.length != 0) {
                            // Signers are compared as sorted string forms, so their order is
                            // ignored but their counts must match; missing signer info on either
                            // side, or none in the archive, falls through to the failure below.
                            boolean sameSigners;
                            if (installedSigners.length != archiveSigners.length) {
                                sameSigners = false;
                            } else {
                                String[] installedChars = new String[installedSigners.length];
                                String[] archiveChars = new String[archiveSigners.length];

                                for(int i = 0; i < installedSigners.length; ++i) {
                                    installedChars[i] = installedSigners[i].toCharsString();
                                    archiveChars[i] = archiveSigners[i].toCharsString();
                                }

                                Arrays.sort(installedChars);
                                Arrays.sort(archiveChars);
                                sameSigners = Arrays.equals(installedChars, archiveChars);
                            }

                            if (sameSigners) {
                                return apkFile;
                            }
                        }

                        throw new Exception(failure);
                    }
                } else {
                    throw new Exception(failure);
                }
            } else {
                int responseCode;
                if (connection != null) {
                    responseCode = connection.getResponseCode();
                    connection.disconnect();
                } else {
                    responseCode = 0;
                }

                StringBuilder message = new StringBuilder();
                message.append("HTTP ");
                message.append(responseCode);
                throw new Exception(message.toString());
            }
        }
    }

    public static void installApk(Context context, File apkFile) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Mode 1 is a full install, and setAppPackageName limits the session to this app's
        // package.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
        params.setAppPackageName(context.getPackageName());
        params.setSize(apkFile.length());
        int sessionId = installer.createSession(params);

        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apkFile);
                 OutputStream output = session.openWrite("dorravio.apk", 0L, apkFile.length())) {
                byte[] buffer = new byte[65536];

                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }

                // fsync flushes the written bytes to the session before commit.
                session.fsync(output);
            }

            // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE from Android 12 on
            int flags;
            if (Build.VERSION.SDK_INT >= 31) {
                flags = 167772160;
            } else {
                flags = 134217728;
            }

            // The install result arrives as a broadcast to Updater$Done with this action; the try
            // block closes the session after commit.
            Intent intent = new Intent(context, Updater$Done.class);
            intent.setAction("com.dorravio.home.UPDATE_DONE");
            session.commit(PendingIntent.getBroadcast(context, 0, intent, flags).getIntentSender());
        }
    }

    /**
     * Returns major, minor, patch and a release flag: v1.4.2-rc.1 gives 1, 4, 2, 0, and 1.4.2
     * gives 1, 4, 2, 1. Null, blank or non-matching input gives -1, 0, 0, 0, and digit runs too
     * long for a long throw NumberFormatException.
     */
    public static long[] parseVersionNumbers(String version) {
        String trimmed;
        if (version != null) {
            trimmed = version.trim();
        } else {
            trimmed = "";
        }

        Matcher matcher = versionPattern.matcher(trimmed);
        // a release without pre-release suffix ranks above its pre-releases
        return !matcher.matches() ? new long[]{-1L, 0L, 0L, 0L} : new long[]{Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)), (long)(matcher.group(4) == null ? 1 : 0)};
    }

    /**
     * Scans each non-draft release and its assets, accepting only names that match
     * releaseApkPattern and download URLs under this repository's release download path; only the
     * draft flag is checked, so pre-release entries compete too.
     */
    public static TrackInfo selectNewestRelease(JSONArray releases, String installedVersion) {
        TrackInfo newest = null;

        for(int i = 0; i < releases.length(); ++i) {
            JSONObject release = releases.optJSONObject(i);
            if (release != null && !release.optBoolean("draft")) {
                JSONArray assets = release.optJSONArray("assets");

                for(int j = 0; assets != null && j < assets.length(); ++j) {
                    JSONObject asset = assets.optJSONObject(j);
                    if (asset != null) {
                        String name = asset.optString("name", "");
                        Matcher matcher = releaseApkPattern.matcher(name);
                        String downloadUrl = asset.optString("browser_download_url", "");
                        if (matcher.matches() && downloadUrl.startsWith("https://github.com/example-user/dorravio/releases/download/")) {
                            String version = matcher.group(1);
                            // Only a strictly greater version replaces the current pick, so among
                            // equal versions the first listed asset wins.
                            if (newest == null || compareVersions(version, newest.title) > 0) {
                                String digest = asset.optString("digest", "");
                                asset.optString("name");
                                long size = asset.optLong("size", 0L);
                                String sha256 = "";
                                // Only a digest of the form sha256:hex is kept, lower-cased; any
                                // other form leaves the hash empty, and downloadApk then skips
                                // verification.
                                if (digest.startsWith("sha256:")) {
                                    sha256 = digest.substring(7).toLowerCase(Locale.ROOT);
                                }

                                newest = new TrackInfo(size, version, downloadUrl, sha256);
                            }
                        }
                    }
                }
            }
        }

        // The best candidate is returned only if it is strictly newer than the installed version;
        // equal or older gives null.
        return newest != null && compareVersions(newest.title, installedVersion) > 0 ? newest : null;
    }

    /**
     * Returns the suffix after the dash, such as rc.1 for 1.4.2-rc.1, or an empty string when
     * there is no suffix or the input does not match.
     */
    public static String parsePreRelease(String version) {
        String trimmed;
        if (version != null) {
            trimmed = version.trim();
        } else {
            trimmed = "";
        }

        Matcher matcher = versionPattern.matcher(trimmed);
        return matcher.matches() && matcher.group(4) != null ? matcher.group(4) : "";
    }
}
