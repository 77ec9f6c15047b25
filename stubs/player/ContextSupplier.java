// A small stand-in for the media library's default component suppliers (ContextSupplier), which is not served here.
// Kind 3 is the renderers supplier (android.media.MediaPlayer renders by itself, so it gives the context);
// any other kind supplies the default media source factory (HTTP by URL).
package player;

import android.content.Context;

import app.playback.masking.DataSourceHolder;

import http.HttpSourceFactory;

import java.util.function.Supplier;

public final class ContextSupplier implements Supplier<Object> {
    public final Context context;
    public final int kind;

    public ContextSupplier(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 3:
                return context;
            default:
                return new DataSourceHolder(new HttpSourceFactory(3, false));
        }
    }
}
