// A small stand-in for the list library's wrapped adapter (v0.C_2), which is not served here.
package v0;

public class C_2 {
    public Object c;
}
