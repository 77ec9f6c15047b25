// A small stand-in for the media library's text cue (Cue), which is not served here.
package p;

public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
