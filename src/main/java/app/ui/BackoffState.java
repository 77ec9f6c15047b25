package app.ui;

/** Stato dei tentativi: istanti (-1 = non impostato), contatore, esaurimento e limite massimo. */
public final class BackoffState {
    public long firstFailureTime = -1L;
    public long lastFailureTime = -1L;
    public int retryCount = 0;
    public boolean exhausted = false;

    /** Limite dei tentativi, almeno 1. */
    public final int maxRetries;

    public BackoffState(int maxRetries) {
        // A zero or negative value becomes 1, so at least one attempt is always allowed.
        this.maxRetries = Math.max(1, maxRetries);
    }
}
