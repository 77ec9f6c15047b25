package app.ui;

/**
 * One usage meter: a labelled value, optional limit, and unit.
 */
public final class UsageMetric {
    public final String label;
    public final double value, limit;
    public final String unit;
    /** Used-fraction override (NaN = unset). */
    public double fixedFraction = Double.NaN;
    public final long startMs, endMs;

    public UsageMetric(String label, double value, double limit, String unit, long startMs, long endMs) {
        this.label = label;
        this.value = value;
        this.limit = limit;
        this.unit = unit;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    /** Fraction in 0..1; -2 when the value or limit is missing, -1 when the limit is not positive. */
    public double computeFraction() {
        // The override is subtracted from 1 and clamped, so 0.3 yields 0.7.
        if (!Double.isNaN(fixedFraction)) return Math.max(0, Math.min(1, 1.0 - fixedFraction));
        if (Double.isNaN(value)) return -2;
        if ("%".equals(unit)) {
            // Percent units fall back to a limit of 100 when the limit is missing or not positive,
            // so 45% yields 0.45.
            double l = Double.isNaN(limit) ? 100.0 : (limit > 0 ? limit : 100.0);
            return Math.max(0, Math.min(1, value / l));
        }
        if (Double.isNaN(limit)) return -2;
        // Results are clamped: value 150 with limit 100 yields 1.
        return limit > 0 ? Math.max(0, Math.min(1, value / limit)) : -1;
    }
}
