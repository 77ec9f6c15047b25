// A small stand-in for the animation library's frame-loop registry (AnimationHandler), which is not served here:
// the running spring animators, their start delays, and the frame scheduler that FrameDispatcher reposts.
package app.commandInput;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.FrameScheduler;

public class AnimationHandler {
    public final ArrayList<Object> animators = new ArrayList<>();
    public final HashMap<Object, Long> timeMap = new HashMap<>();
    public boolean needsCompaction;
    public FrameScheduler scheduler;
    public Object choreographer;
}
