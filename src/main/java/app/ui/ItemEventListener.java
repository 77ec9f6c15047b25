package app.ui;

/**
 * Declares no members, like Marker: the adapters keep their host under this type and cast it back
 * to MainActivity where they call it.
 */
public interface ItemEventListener {
}
