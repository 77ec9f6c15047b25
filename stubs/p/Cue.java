// A small stand-in for the media library's text cue (Cue), which is not served here.
package p;

import android.graphics.Bitmap;
import android.text.Layout;

/**
 * Holds a cue's text, bitmap and layout values as they are passed in.
 */
public final class Cue {
    public final CharSequence text;

    public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final float size;
    public final float bitmapHeight;
    public final int textSizeType;
    public final float textSize;
    public final int verticalType;

    public Cue(CharSequence text) {
        this(text, null, null, null, -3.4028235E38f, Integer.MIN_VALUE, Integer.MIN_VALUE, -3.4028235E38f, Integer.MIN_VALUE,
                Integer.MIN_VALUE, -3.4028235E38f, -3.4028235E38f, -3.4028235E38f, false, -16777216, Integer.MIN_VALUE, 0f);
    }

    public Cue(CharSequence text, Layout.Alignment textAlignment, Layout.Alignment multiRowAlignment, Bitmap bitmap,
            float line, int lineType, int lineAnchor, float position, int positionAnchor, int textSizeType, float textSize,
            float size, float bitmapHeight, boolean windowColorSet, int windowColor, int verticalType, float shearDegrees) {
        // Alignments, position anchor, window colour and shear are not stored, unlike the library
        // Cue, which keeps them.
        this.text = text;
        this.bitmap = bitmap;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.size = size;
        this.bitmapHeight = bitmapHeight;
        this.textSizeType = textSizeType;
        this.textSize = textSize;
        this.verticalType = verticalType;
    }
}
