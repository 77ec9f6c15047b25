/*
 * Holds a playlist's name, its items and its tags together as a single value.
 */
package app.ui;

public final class PlaylistBundle
{
	public final String name;
	public final java.util.List items;
	public final java.util.List tags;

	public PlaylistBundle(String name, java.util.List items, java.util.List tags)
	{
		this.name = name;
		this.items = items;
		this.tags = tags;
	}
}
