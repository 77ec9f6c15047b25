// A small stand-in for the media library's media period (ActionHost), which is not served here.
package app.playback.masking;

public interface ActionHost {
    TaskList getTaskList();
}
