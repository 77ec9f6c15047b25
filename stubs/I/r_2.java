// A small stand-in for the media library's bandwidth sample (I.r_2), which is not served here.
package I;

public class r_2 {
    public int a;
    public float c;
}
