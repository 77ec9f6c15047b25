// A small stand-in for the media library's track selector context (H.d_2), which is not served here.
package H;

public class d_2 {
    public final p_2 parameters;

    public d_2(p_2 parameters) {
        this.parameters = parameters;
    }
}
