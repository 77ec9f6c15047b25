package app.ui;

/**
 * A creature of the sea scene, in grid cells: kind, sprite rows, direction (+1 right, -1 left),
 * depth layer (0 back .. 2 front), position, speed, bob amplitude, frequency and phase, the time
 * left to its next bubble (wobble), and the time left while dying (timer, 0 = alive).
 */
public final class Creature {
    public CreatureKind kind;
    public String[] sprites;
    public int dir;
    public int shade;
    public float x;
    public float y;
    public float speed;
    public float amp;
    public float freq;
    public float phase;
    public float wobble;
    public float timer;
}
