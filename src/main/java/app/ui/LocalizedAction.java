/*
 * Pairs a label and a Runnable with command phrases, each passed through
 * TvHelpers.normalizeVoiceCommand at construction; duration is left for callers to set.
 */
package app.ui;

/** A labelled action with its normalized command phrases. */
public final class LocalizedAction {
	public double duration;
	public final String label;
	public final Runnable action;
	public final String[] translatedArgs;
	public LocalizedAction(String label, Runnable action, String... args) {
		this.label = label;
		this.action = action;
		translatedArgs = new String[args.length];
		for (int i = 0; i < args.length; i++)
			translatedArgs[i] = TvHelpers.normalizeVoiceCommand(args[i]);
	}
}
