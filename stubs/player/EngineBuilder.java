// A small stand-in for the media library's player builder (EngineBuilder), which is not served here.
package player;

import android.content.Context;
import android.media.AudioAttributes;

import java.util.function.Supplier;

public final class EngineBuilder {
    public final Context context;
    public Supplier renderersFactoryProvider;
    public Supplier sourceFactoryProvider;
    public Supplier loadControlProvider;
    public AudioAttributes audioAttributes;
    public boolean handleAudioFocus;
    public boolean handleAudioBecomingNoisy;
    public int wakeMode;
    public boolean buildCalled;

    /**
     * Unlike the media library's builder, this leaves the load control supplier null.
     */
    public EngineBuilder(Context context, Supplier renderersFactoryProvider, Supplier sourceFactoryProvider) {
        this.context = context;
        this.renderersFactoryProvider = renderersFactoryProvider;
        this.sourceFactoryProvider = sourceFactoryProvider;
    }
}
