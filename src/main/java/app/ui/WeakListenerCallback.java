/*
 * Runnable that delivers an amount and a label to the ResultCallback held in
 * CastIntents.activityRef, but only if that callback is still present and its text equals ownerId.
 */
package app.ui;

public final class WeakListenerCallback implements Runnable {
    public final String ownerId;
    public final String label;
    public final double amount;

    public WeakListenerCallback(double d, String str, String str2) {
        this.ownerId = str;
        this.label = str2;
        this.amount = d;
    }

    @Override

    public final void run() {
        String str = this.ownerId;
        ResultCallback resultCallback = (ResultCallback) CastIntents.activityRef.get();
        if (resultCallback != null) {
            String text = resultCallback.getText();
            // A result for a different owner is dropped silently.
            if (str.equals(text)) {
                resultCallback.onResult(this.amount, this.label);
            }
        }
    }
}
