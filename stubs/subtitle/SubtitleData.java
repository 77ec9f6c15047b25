// A small stand-in for the media library's decoded subtitle (SubtitleData), which is not served here.
package subtitle;

public class SubtitleData {
}
