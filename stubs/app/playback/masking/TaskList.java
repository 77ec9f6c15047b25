// A small stand-in for the media library's track group list (TaskList), which is not served here.
package app.playback.masking;

import java.util.ArrayList;
import java.util.List;

public class TaskList {
    public final List items = new ArrayList();
}
