// A small stand-in for the media library's TTML node (TimedTextNode), which is not served here: it holds no
// children, so it gives no images, texts or event times.
package timedtext;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TimedTextNode {
    public String regionId = "";

    public void collectImages(long timeUs, String regionId, List images) {
    }

    public void collectTextByRegion(long timeUs, boolean descendsPNode, String regionId, Map builders) {
    }

    public void applyStyles(long timeUs, Map styles, Map regions, String regionId, Map builders) {
    }

    public void collectEventTimes(TreeSet times, boolean includeChildren) {
    }
}
