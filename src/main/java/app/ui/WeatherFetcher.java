/*
 * Runnable that downloads the current weather and a six-day forecast for one coordinate from the
 * Open-Meteo API and stores the raw JSON in a cache file. On every exit it disconnects, clears
 * HomeUtils.weatherFetchRunning and posts onDone to the main thread, so the caller learns that the
 * fetch ended and may start another.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class WeatherFetcher implements Runnable {
    public final double latitude;
    public final double longitude;
    public final File cacheFile;
    public final Runnable onDone;

    public WeatherFetcher(double d, double d2, File file, Runnable runnable) {
        this.latitude = d;
        this.longitude = d2;
        this.cacheFile = file;
        this.onDone = runnable;
    }


    @Override
    public final void run() {
        Handler handler;
        double d = this.latitude;
        double d2 = this.longitude;
        File file = this.cacheFile;
        Runnable runnable = this.onDone;
        HttpURLConnection connection = null;
        try {
            // Locale.ROOT keeps the decimal point whatever the device language, and %.4f rounds
            // the coordinates, so 45.46427 becomes 45.4643.
            String format = String.format(Locale.ROOT, "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&current=temperature_2m,weather_code,wind_speed_10m&daily=weather_code,temperature_2m_max,temperature_2m_min&forecast_days=6&timezone=auto", Double.valueOf(d), Double.valueOf(d2));
            connection = (HttpURLConnection) new URL(format).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Any status other than 200 leaves the existing cache untouched, and the run still
            // ends normally.
            if (connection.getResponseCode() == 200) {
                byte[] readAllBytes;
                try (InputStream inputStream = connection.getInputStream()) {
                    readAllBytes = HomeUtils.readAllBytes(inputStream);
                }
                // Parsing throws on a malformed body, so only valid JSON reaches the cache file.
                String body = new String(readAllBytes, StandardCharsets.UTF_8);
                new JSONObject(body);
                // The file is overwritten, not appended to, so the cache holds only the latest
                // response.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(readAllBytes);
                    fileOutputStream.close();
                } catch (Throwable th) {
                    try {
                        fileOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
        } catch (Exception unused) {
            // Exceptions are swallowed after the same cleanup, so a failed fetch reaches the
            // caller only as a posted onDone.
            if (connection != null) {
                connection.disconnect();
            }
            HomeUtils.weatherFetchRunning = false;
            Looper mainLooper = Looper.getMainLooper();
            handler = new Handler(mainLooper);
            handler.post(runnable);
            return;
        } catch (Throwable th3) {
            if (connection != null) {
                connection.disconnect();
            }
            HomeUtils.weatherFetchRunning = false;
            new Handler(Looper.getMainLooper()).post(runnable);
            throw th3;
        }
        // Reaching this line means openConnection succeeded, so connection is non-null.
        connection.disconnect();
        HomeUtils.weatherFetchRunning = false;
        Looper mainLooper2 = Looper.getMainLooper();
        handler = new Handler(mainLooper2);
        handler.post(runnable);
    }
}
