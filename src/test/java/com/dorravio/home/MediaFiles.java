package com.dorravio.home;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The media host of the runs here: Robolectric's MediaPlayer knows a medium only by its length, so this tells it the
 * length of a local PCM WAV file from the file's header (any other source is unknown to it, and MediaPlayer then
 * refuses it); and it writes such files.
 */
public final class MediaFiles {
    private MediaFiles() {
    }

    /** From now on MediaPlayer plays the local WAV files it is given, for their own length. */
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

    /** The length of a PCM WAV file in ms (data bytes / bytes per second), or -1 for anything else. */
    public static long wavDurationMs(String path) {
        if (path == null || !new File(path).isFile()) return -1;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[44];
            in.readFully(head);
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
