// A small stand-in for the media library's HTTP data source factory (HttpSourceFactory), which is not served here:
// it holds the request settings that the player hands on to android.media.MediaPlayer, which opens
// http(s), file and stream URLs itself.
package http;

import app.source.DataSource;

import source.SourceFactory;

public final class HttpSourceFactory implements SourceFactory {
    public final int kind;
    public final boolean allowCrossProtocolRedirects;
    public String userAgent;
    public int connectTimeoutMs = 8000;
    public int readTimeoutMs = 8000;

    public HttpSourceFactory(int kind, boolean allowCrossProtocolRedirects) {
        this.kind = kind;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource create() {
        // The player plays these URLs by URL; no byte-level source is made.
        throw new UnsupportedOperationException("played by URL");
    }
}
