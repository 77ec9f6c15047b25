/*
 * Every thread it creates is a daemon, so none of them keeps the process alive, and {@code kind}
 * is fixed at construction.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

/**
 * Creates named daemon threads; {@code kind} selects the name, and the link
 * background thread also runs at minimum priority.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public NamedThreadFactory(int k) { kind = k; }
    @Override
    public final Thread newThread(Runnable runnable) {
        // Kinds 0 to 4 each have their own name, and only kind 2 lowers the priority.
        switch (kind) {
            case 0: { Thread t = new Thread(runnable, "omarchy-ambilight"); t.setDaemon(true); return t; }
            case 1: { Thread t = new Thread(runnable, "ha-widgets"); t.setDaemon(true); return t; }
            case 2: { Thread t = new Thread(runnable, "otv-link-bg"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t; }
            case 3: { Thread t = new Thread(runnable, "omarchy-lights"); t.setDaemon(true); return t; }
            case 4: { Thread t = new Thread(runnable, "otv-link"); t.setDaemon(true); return t; }
            // Any kind other than 0 to 4, including negative ones, gets the ping thread name.
            default: { Thread t = new Thread(runnable, "otv-link-ping"); t.setDaemon(true); return t; }
        }
    }
}
