// A small stand-in for the media library's cues-with-timing pair (SubtitleResult), which is not served here.
package subtitle;

public class SubtitleResult {
    public Object first;
    public Object second;
}
