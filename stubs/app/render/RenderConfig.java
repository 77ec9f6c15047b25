// A small stand-in for the media library's analytics event time (RenderConfig), which is not served here.
package app.render;

public class RenderConfig {
}
