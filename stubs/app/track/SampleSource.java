// A small stand-in for the media library's track selection owner (SampleSource), which is not served here.
package app.track;

public class SampleSource {
}
