// A small stand-in for the media library's TTML region (Region), which is not served here.
package timedtext;

public class Region {
    public float line = -3.4028235E38f;
    public int lineType = Integer.MIN_VALUE;
    public int lineAnchor = Integer.MIN_VALUE;
    public float position = -3.4028235E38f;
    public float width = -3.4028235E38f;
    public float height = -3.4028235E38f;
    public int textSizeType = Integer.MIN_VALUE;
    public float textSize = -3.4028235E38f;
    public int verticalType = Integer.MIN_VALUE;
}
