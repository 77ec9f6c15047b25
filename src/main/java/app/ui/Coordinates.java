/*
 * Plain holder pairing a Note with one latitude and longitude.
 */
package app.ui;

public final class Coordinates {

    public Note place;
    public double latitude;
    public double longitude;
}
