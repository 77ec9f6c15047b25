// A small stand-in for the media library's analytics event time (v.a_2), which is not served here.
package v;

public class a_2 {
}
