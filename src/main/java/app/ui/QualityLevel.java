package app.ui;

/** A fractal quality preset: its label, the antialiasing amount and the iteration cap. */
public final class QualityLevel {
    public final String label;
    public final int aaAmount;
    public final float iterCap;

    public QualityLevel(String label, int aaAmount, float iterCap) {
        this.label = label;
        this.aaAmount = aaAmount;
        this.iterCap = iterCap;
    }
}
