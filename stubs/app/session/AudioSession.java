// A small stand-in for the media library's player internals holder (app.session.AudioSession), which is not served here.
package app.session;

import app.media.MediaMetadata2;

public class AudioSession {
    public Owner owner = new Owner();

    /** The player whose metadata changed. */
    public static class Owner {
        public MediaMetadata2 mediaMetadata;
    }
}
