// A small stand-in for the media library's parser exception (MalformedDataException), which is not served here.
package base;

import java.io.IOException;

public class MalformedDataException extends IOException {
    public MalformedDataException(String message) {
        super(message);
    }
}
