package app.ui;

import app.decoder.Slot;

import java.io.IOException;

/**
 * Loads a URL into a Slot. Failures surface as IOException, an interrupted load as
 * InterruptedException.
 */
public interface ResourceFetcher {
    Slot fetch(String url) throws IOException, InterruptedException;
}
