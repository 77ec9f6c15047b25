// A small stand-in for the media library's group of cues (app.cue.CueGroup), which is not served here.
package app.cue;

public class CueGroup {
}
