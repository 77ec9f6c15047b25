// A small stand-in for the media library's player position info (ExtraParams), which is not served here.
package app.binding;

public class ExtraParams {
}
