// A small stand-in for the media library's player-released analytics event (v.b_2), which is not served here.
package v;

public class b_2 {
    public final a_2 eventTime;

    public b_2(a_2 eventTime) {
        this.eventTime = eventTime;
    }
}
