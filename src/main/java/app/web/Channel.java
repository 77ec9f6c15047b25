package app.web;

import java.util.concurrent.LinkedBlockingQueue;

/** A named channel with a bounded message queue. */
public final class Channel {
    public final String name;
    /**
     * Capacity 64: offer fails and put blocks while the queue is full.
     */
    public final LinkedBlockingQueue queue = new LinkedBlockingQueue(64);
    public volatile boolean closed;
    public Channel(String n) { name = n; }
}
