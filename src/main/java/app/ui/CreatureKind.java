package app.ui;

/** A kind of sea creature: its sprite rows, colour role, speed scale and whether it swims in schools. */
public final class CreatureKind {
    public final String[] sprites;
    public final int colorRole;
    public final float scale;
    public final boolean repeats;

    public CreatureKind(String[] sprites, int colorRole, float scale, boolean repeats) {
        this.sprites = sprites;
        this.colorRole = colorRole;
        this.scale = scale;
        this.repeats = repeats;
    }
}
