// A small stand-in for the media library's load-event info (E.t_2), which is not served here.
package E;

public class t_2 {
}
