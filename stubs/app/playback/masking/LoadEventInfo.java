// A small stand-in for the media library's load-event info (LoadEventInfo), which is not served here.
package app.playback.masking;

public class LoadEventInfo {
}
