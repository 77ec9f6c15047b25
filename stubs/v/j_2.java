// A small stand-in for the media library's analytics playback state (v.j_2), which is not served here: the last discontinuity reason (k) and whether a seek was seen (u).
package v;

public class j_2 {
    public int k;
    public boolean u;
}
