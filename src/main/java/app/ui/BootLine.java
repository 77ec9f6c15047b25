package app.ui;

/**
 * One line of the boot screen script: its kind, text, extra (typed command or service name),
 * start and duration in script ms, network probe command ("net", "pc") with its timeout, and the
 * probe's result once known.
 */
public final class BootLine {
    public final int kind;
    public final String text;
    public final String extra;
    public final int start;
    public final int duration;
    public final String command;
    public final int delay;
    public SparseBooleanBuilder result;

    public BootLine(int kind, String text, String extra, int start, int duration, String command, int delay) {
        this.kind = kind;
        this.text = text;
        this.extra = extra;
        this.start = start;
        this.duration = duration;
        this.command = command;
        this.delay = delay;
    }
}
