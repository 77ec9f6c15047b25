// A small stand-in for the media library's extractor wrapper (ImageLoadTask2), which is not served here.
package media;

public class ImageLoadTask2 {
    public Object delegate = this;

    public Object getDelegate() {
        return delegate;
    }
}
