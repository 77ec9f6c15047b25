package app.ui;

/** A fractal render quality preset: its name, antialiasing amount and iteration cap. */
public final class QualityLevel {
    public final String name;
    public final int aaAmount;
    public final float iterCap;

    public QualityLevel(String name, int aaAmount, float iterCap) {
        this.name = name;
        this.aaAmount = aaAmount;
        this.iterCap = iterCap;
    }
}
