/*
 * Immutable holder pairing a latitude with a label and a code string.
 */
package app.ui;

public final class GeocodeResult {
    public final double latitude;
    public final String label;
    public final String code;

    public GeocodeResult(double latitude, String label, String code) {
        this.latitude = latitude;
        this.label = label;
        this.code = code;
    }
}
