package com.dorravio.home;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The media host of the runs here: Robolectric's MediaPlayer knows a medium only by its length, so this tells it the
 * length of a PCM WAV file, local or http(s), from the file's header (any other source is unknown to it, and
 * MediaPlayer then refuses it); and it writes such files.
 */
public final class MediaFiles {
    private MediaFiles() {
    }

    /** From now on MediaPlayer plays the WAV files it is given, local or http(s), for their own length. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long ms = wavDurationMs(path(source));
            return ms > 0 ? new ShadowMediaPlayer.MediaInfo((int) ms, 0) : null;
        });
    }

    static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String) field.get(source);
            return path != null && path.startsWith("file://") ? path.substring(7) : path;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The length of a PCM WAV file in ms (data bytes / bytes per second), or -1 for anything else; an http(s) source
     * is read from its server, as a player reads a stream's header.
     */
    public static long wavDurationMs(String path) {
        boolean web = path != null && path.matches("https?://.*");
        if (path == null || !web && !new File(path).isFile()) return -1;
        try (InputStream in = web ? new URL(path).openStream() : new FileInputStream(path)) {
            byte[] head = in.readNBytes(44);
            if (head.length < 44) return -1;
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))
                    || !"data".equals(new String(head, 36, 4, "US-ASCII"))) {
                return -1;
            }
            long byteRate = le(head, 28, 4);
            long dataBytes = le(head, 40, 4);
            return byteRate > 0 ? dataBytes * 1000 / byteRate : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Writes a mono 16-bit 8 kHz WAV with a 440 Hz tone of the given length. */
    public static File writeWav(File file, int seconds) throws IOException {
        int rate = 8000;
        int samples = rate * seconds;
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.write(le(36 + samples * 2, 4));
            out.writeBytes("WAVEfmt ");
            out.write(le(16, 4));
            out.write(le(1, 2));
            out.write(le(1, 2));
            out.write(le(rate, 4));
            out.write(le(rate * 2, 4));
            out.write(le(2, 2));
            out.write(le(16, 2));
            out.writeBytes("data");
            out.write(le(samples * 2, 4));
            for (int i = 0; i < samples; i++) {
                out.write(le((int) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000), 2));
            }
        }
        return file;
    }

    static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }

    static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }
}
