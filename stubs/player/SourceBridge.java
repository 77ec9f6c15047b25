// Part of the small stand-in for the media library's player (PlaybackEngine), which is not served here:
// feeds android.media.MediaPlayer from a data source of the app (e.g. the LAN HTTP source), reopening it
// at the byte position MediaPlayer asks for.
package player;

import android.media.MediaDataSource;
import android.net.Uri;

import java.io.IOException;

import app.source.DataSource;

import s.k_2;

import source.SourceFactory;

public final class SourceBridge extends MediaDataSource {
    public final SourceFactory factory;
    public final Uri uri;
    public DataSource open;
    public long openPosition = -1;

    public SourceBridge(SourceFactory factory, Uri uri) {
        this.factory = factory;
        this.uri = uri;
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (size == 0) {
            return 0;
        }
        if (open == null || position != openPosition) {
            close();
            open = factory.create();
            open.a(new k_2(uri, position, -1));
            openPosition = position;
        }
        int read = open.m(buffer, offset, size);
        if (read < 0) {
            return -1;
        }
        openPosition += read;
        return read;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public synchronized void close() throws IOException {
        if (open != null) {
            DataSource source = open;
            open = null;
            source.close();
        }
    }
}
