package app.ui;

import android.content.Context;

import app.homeassistant.LightHubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client for the Philips JointSpace ambilight API on port 1925. Network work
 * runs on a single background thread.
 */
public abstract class AmbilightClient {
	/**
	 * A single thread, so queued TV requests run one at a time in submission order.
	 */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

	/**
	 * Cycles off → theme → hybrid → video → cinema → off.
	 */
	public static String nextMode(String mode) {
		if ("off".equals(mode)) return "theme";
		if ("theme".equals(mode)) return "hybrid";
		if ("hybrid".equals(mode)) return "video";
		if ("video".equals(mode)) return "cinema";
		return "off";
	}

	/**
	 * timeout (ms) applies to connecting and to reading separately. The status code completes the
	 * request but is not checked, so only I/O failures throw.
	 */
	public static void post(String url, int timeout, String body) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			final byte[] data = body.getBytes(StandardCharsets.UTF_8);
			try (OutputStream out = c.getOutputStream()) {out.write(data);}
			c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Switches the TV to manual mode and paints all four edges one colour; errors
	 * are ignored.
	 */
	public static void sendStaticColor(int rgb, String tvSection) {
		// Alpha is ignored. 0xFF3366 gives r=255, g=51, b=102.
		final int red = (rgb >> 16) & 0xff, green = (rgb >> 8) & 0xff, blue = rgb & 0xff;
		try {
			// The mode is set to manual before the colours are sent. If this call throws, the
			// colour call is skipped.
			post("http://" + tvSection + ":1925/6/ambilight/mode", 450,
					new JSONObject().put("current", "manual").toString());
			final JSONObject color = new JSONObject().put("r", red).put("g", green).put("b", blue);
			final JSONObject body = new JSONObject()
					.put("layer1", new JSONObject().put("left", color).put("top", color)
							.put("right", color).put("bottom", color));
			post("http://" + tvSection + ":1925/6/ambilight/cached", 450, body.toString());
		} catch (final Throwable ignored) {}
	}

	/**
	 * Queues a background task for the saved TV unless the mode is "off" or "theme".
	 */
	public static void sendAmbilightSettings(Context context) {
		final TvSettings settings = TvSettings.loadCached(context);
		final String mode = settings.ambilightMode;
		// Nothing is queued for "off" or "theme". Any other mode, including null, is sent.
		if ("off".equals(mode) || "theme".equals(mode)) return;
		executor.execute(new TaskRunnable2(0, settings.ambilightTvIp, settings.ambilightHost));
	}

	/**
	 * Pushes the theme colours, scaled by the saved brightness (at most 15 in
	 * cinema mode), to the lamps and the TV.
	 */
	public static void pushAmbilight(Context context) {
		final TvSettings settings = TvSettings.loadCached(context);
		final String mode = settings.ambilightMode;
		if ("off".equals(mode)) return;
		final ThemePalette palette = ThemePalette.current();
		final boolean cinema = "cinema".equals(mode);
		// Cinema mode caps the brightness at 15%.
		final int brightness = cinema ? Math.min(settings.ambilightBrightness, 15) : settings.ambilightBrightness;
		// In cinema mode both TV colours come from brightMagenta.
		final int rgb = scaleColor(cinema ? palette.brightMagenta : palette.accent, brightness);
		final int rgb2 = scaleColor(palette.brightMagenta, brightness);
		// The lamps get the uncapped brightness plus the cinema flag. Only the TV colours use the
		// capped value.
		LightHubs.pushColor(context, palette.accent, palette.brightMagenta, palette.background, settings.ambilightBrightness, cinema);
		executor.execute(new LedTask(rgb, rgb2, settings.ambilightTvIp, settings.ambilightHost));
	}

	/**
	 * Scales each RGB channel by a 0..100 percentage (integer truncation); the
	 * result is opaque.
	 */
	public static int scaleColor(int rgb, int brightness) {
		// Out-of-range values are clamped, so -5 becomes 0 and 150 becomes 100. 0x8040 at 50
		// becomes 0x4020 (0x80*50/100=0x40).
		final int percent = Math.max(0, Math.min(100, brightness));
		final int alpha = 0xff000000;
		final int red = ((rgb >> 16) & 0xff) * percent / 100;
		final int green = ((rgb >> 8) & 0xff) * percent / 100;
		final int blue = (rgb & 0xff) * percent / 100;
		// Any input alpha is dropped and replaced by 0xff.
		return alpha | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Reads the TV's current ambilight mode and returns a short status line.
	 */
	public static String probeStatus(String tvSection) {
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL("http://" + tvSection + ":1925/6/ambilight/mode")
					.openConnection();
			try {
				c.setConnectTimeout(1200);
				c.setReadTimeout(1200);
				// Any non-200 code is reported without reading the body.
				final int code = c.getResponseCode();
				String body = "";
				if (code == 200) {
					final InputStream in = c.getInputStream();
					try {
						final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						final byte[] chunk = new byte[2048];
						// Stop at end of stream or once about 64 KiB have been read.
						while (true) {
							final int read = in.read(chunk);
							// The limit is checked before writing, so the body may exceed 65536 bytes by
							// up to 2047.
							if (read <= 0 || buffer.size() >= 65536) break;
							buffer.write(chunk, 0, read);
						}
						body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
					} finally {
						in.close();
					}
				}
				if (code != 200) return "error: http " + code;
				// A missing "current" shows "?". A body that is not JSON throws and is reported as
				// unreachable.
				return "ok \u00b7 mode=" + new JSONObject(body).optString("current", "?");
			} finally {
				c.disconnect();
			}
		} catch (final Throwable e) {
			return "error: unreachable";
		}
	}
}
