/*
 * Keeps the given sample array by reference, with an active flag and owner.
 */
package app.ui;

public final class AmplitudeBuffer {
	public boolean active;

	public AmplitudeBuffer(double[] samples) { this.samples = samples;}

	 public Bot owner;

	public final double[] samples;
}
