package app.ui;

/** Handles a menu row tap. */
public interface ActionHandler {
    /**
     * The tapped row is passed in, so a handler can relabel it.
     */
    boolean handle(TextUpdate row);
}
