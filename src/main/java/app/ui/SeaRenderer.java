/*
 * Renders an underwater scene onto an Android Canvas as grid-aligned glyphs, and builds timed note
 * lists for a five-zone sequencer. Static tables (zone timings, scale and chord tables, glyph
 * sprites, octahedron geometry, a sine table) are built once when the class initializes. The
 * mirror map must be filled before any mirrored sprite constant is built, and Java runs static
 * initializers in textual order. Per frame, drawScene reads theme, depth, creatures, specks, bites
 * and the Band fields, and sends every glyph through drawSprite and drawText, which share
 * textPaint. buildNotes is static and separate from drawing, while spawnCreature draws from the
 * seeded random to append schools to creatures.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.config.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * Draws the aquarium scene in monospaced glyphs and builds the note events of
 * the generative sequencer for each zone.
 */
public final class SeaRenderer {

    // ─────────────────────────── Timeline ───────────────────────────

    public static final String[] ZONE_NAMES = {"SURFACE", "DESCENT", "MID WATERS", "ABYSS", "END CREDITS"};
    /**
     * Indexed by zone. buildNotes divides 15.0 by the entry to get the sub-step length, for
     * example 15/108 ≈ 0.139 for zone 0 and 15/66 ≈ 0.227 for zone 3.
     */
    public static final int[] ZONE_DURATIONS = {108, 88, 100, 66, 125};
    public static final int[] CREATURE_TARGETS = {14, 16, 22, 9, 6};

    // Four chords per zone, one per 16-step bar.
    public static final int[][][] SCALE_PATTERNS = {
            {{48, 52, 55, 59}, {45, 48, 52, 55}, {41, 45, 48, 52}, {43, 47, 50, 55}},
            {{45, 48, 52, 55}, {41, 45, 48, 52}, {38, 41, 45, 48}, {40, 43, 47, 50}},
            {{50, 53, 57, 60}, {43, 47, 50, 53}, {45, 48, 52, 55}, {48, 52, 55, 59}},
            {{48, 51, 55, 62}, {44, 48, 51, 55}, {41, 44, 48, 51}, {43, 46, 50, 55}},
            {{48, 51, 55, 58}, {44, 48, 51, 55}, {41, 44, 48, 51}, {43, 47, 50, 53}}
    };

    // Chord degrees over a 32-step cycle; -1 is a rest.
    public static final int[][] CHORD_PATTERNS = {
            {0, -1, -1, 2, -1, -1, 1, -1, 3, -1, -1, -1, 2, -1, 1, -1, 0, -1, -1, -1, 4, -1, 3, -1, 2, -1, -1, 1, -1, -1, -1, -1},
            {2, -1, 3, -1, 4, -1, -1, 3, -1, 2, -1, -1, 1, -1, -1, -1, 2, -1, 1, -1, 0, -1, -1, -1, -1, -1, 1, -1, 2, -1, -1, -1},
            {4, -1, -1, -1, 3, -1, 2, -1, -1, -1, 0, -1, 1, -1, 2, -1, 3, -1, -1, 2, -1, -1, 4, -1, -1, -1, -1, -1, 3, -1, -1, -1}
    };

    public static final float[] SWAY_OFFSETS = {-0.75f, 0.75f, 0.6f, -0.6f};

    // ─────────────────────────── Sprites ───────────────────────────

    /** Glyphs swapped with their partner when a sprite is mirrored. */
    public static final HashMap<Character, Character> MIRROR_PAIRS = new HashMap<>();

    static {
        // Read two characters at a time, with each consecutive pair forming one swap pair.
        String pairs = "<>()[]{}/\\\u25d6\u25d7\u25b8\u25c2\u25b6\u25c0\u25e2\u25e3\u25e5\u25e4\u258c\u2590\u2571\u2572\u25c1\u25b7\u2039\u203a";
        // The i + 1 < length bound means an unpaired trailing character would be ignored rather
        // than read out of range.
        for (int i = 0; i + 1 < pairs.length(); i += 2) {
            MIRROR_PAIRS.put(pairs.charAt(i), pairs.charAt(i + 1));
            // Mapping both directions makes the swap symmetric, so mirroring a mirrored row
            // restores the original glyphs (apart from padding).
            MIRROR_PAIRS.put(pairs.charAt(i + 1), pairs.charAt(i));
        }
    }

    /**
     * Positions in this array are the ids listed in SPECIES_BY_ZONE. drawScene reads
     * kind.colorRole to pick a theme colour, and spawnCreature reads kind.scale, kind.repeats and
     * kind.sprites.
     */
    public static final CreatureKind[] CREATURES = {
            new CreatureKind(new String[]{"\u2261\u2261\u25b8"}, 0, 7.5f, true),
            new CreatureKind(new String[]{"~=\u25c9>"}, 1, 6.5f, true),
            new CreatureKind(new String[]{" \u25e5\u25e3 ", "\u2590\u2588\u25c9\u25b6", " \u25e2\u25e4 "}, 2, 4.2f, false),
            new CreatureKind(new String[]{"\u2571\u2580\u2580\u2580\u2580\u2572 ", "\u2590 \u2248\u2248 \u25c9\u25b6",
                    "\u2572\u2584\u2584\u2584\u2584\u2571 "}, 3, 3.4f, false),
            new CreatureKind(new String[]{" .ooo.  ", "{ \u25c9   \u25cf>", " 'ooo'  "}, 4, 2.6f, false),
            new CreatureKind(new String[]{"  \u25b2   ", "\u25c1\u25d6 \u25cf )", "  \u25bc   "}, 5, 3.0f, false),
            new CreatureKind(new String[]{"\u223d\u223f\u223d\u223f\u223d\u223f\u25d6\u25c9>"}, 6, 3.8f, false),
            new CreatureKind(new String[]{"\u00b7\u25d6\u25c9>"}, 2, 2.4f, false)
    };

    /**
     * One row of CREATURES indices per zone; spawnCreature picks uniformly within the row. Each
     * row must be non-empty, because Random.nextInt(0) throws IllegalArgumentException.
     */
    public static final int[][] SPECIES_BY_ZONE = {{0, 1, 2, 3, 4, 5}, {0, 1, 3, 5, 6}, {0, 1, 2, 3, 4, 5, 6}, {6, 7, 1}, {1, 7}};

    /**
     * Drawn at leftBanner in scenes 2 and 3, choosing this or the mirrored copy by the band's dir.
     */
    public static final String[] SHARK_SPRITE = {"             \u2584\u2588\u2580             ",
            "  \u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588\u2588\u2588\u2588\u2588\u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584  ",
            "\u25c0\u2588\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u25c9 \u2580\u2580\u2584 ",
            "  \u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2584\u2588\u2580\u2580\u2580\u2580\u2580\u2580 \u25bc\u25bc\u25bc\u25bc\u2580\u2580  ",
            "               \u2580             "};
    /**
     * Built during class initialization, so it depends on the MIRROR_PAIRS static block above it
     * having already run. Moved above that block, the map would be empty and no glyphs would be
     * swapped.
     */
    public static final String[] SHARK_SPRITE_MIRRORED = mirrorSprites(SHARK_SPRITE);

    /**
     * drawScene draws these rows at the whaleX/whaleY position on the surface, in the accent
     * colour with a highlight row.
     */
    public static final String[] DIVER_SPRITE = {"       \u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584          ",
            "   \u2584\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2584\u2584  \u2584\u2588\u2580",
            " \u2590\u2588\u25c9\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2580  ",
            "  \u2580\u2580\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2580\u2580\u2580       "};

    /**
     * Three frames, selected in drawScene by (int) (time * 4) % 3, so the frame changes every
     * quarter time unit.
     */
    public static final String[][] BUBBLE_SPRITES = {{"   .  .  ", "    ::   ", "    \u00a6    "},
            {" \u00b7  \u00a6  \u00b7 ", "  \u00b7:\u00a6:\u00b7  ", "    \u00a6    "},
            {"\u00b7   :   \u00b7", "  ` \u00a6 `  ", "    \u00a6    "}};

    /**
     * Drawn at the surface, sliding right and wrapping with boatX.
     */
    public static final String[] BOAT_SPRITE = {"       \u2502\u2572        ", "       \u2502\u2593\u2572   \u2691   ",
            "       \u2502\u2593\u2593\u2572  \u2502   ",
            "  \u2584\u2584\u2584\u2584\u2584\u2588\u2584\u2584\u2584\u2584\u2588\u2584\u2584  ",
            "  \u2572  OMARCHY  \u2571  "};

    /**
     * Drawn three times per frame near the water line, spaced from the boat position.
     */
    public static final String[] FISH_SPRITE = {" \u25d6\u00b0>", "\u25e5\u2588\u2588\u25e4"};

    /**
     * Drawn at rightBanner. When the band's dir is positive it is mirrored on every frame by
     * mirrorSprites, which allocates new strings each time.
     */
    public static final String[] MANTA_SPRITE = {"    \u2581\u2582\u2584\u2586\u2588\u2586\u2584\u2582\u2581    ",
            "\u25e5\u25e3\u2584\u2584  \u25c9   \u25c9  \u2584\u2584\u25e2\u25e4",
            "       \u2579\u2579\u2579       "};

    /**
     * Two animation frames, alternated in scene 2 by (int) (2.6 * time) % 2.
     */
    public static final String[][] OCTOPUS_FRAMES = {{"   .\u2500\u2580\u2580\u2580\u2500.   ", "  (  \u25cf \u25cf  )  ",
            "   `\u2500\u252c\u2500\u252c\u2500'   ", "    / \u2502 \\    ", "   ~  ~  ~   "},
            {"  .\u2500\u2500\u2580\u2580\u2580\u2500\u2500.  ", " (   \u25cf \u25cf   ) ",
                    "  `\u2500\u2500\u252c\u2500\u252c\u2500\u2500'  ", "    \u2502 \u2502 \u2502    ", "    ~ ~ ~    "}};

    /**
     * Drawn at submarineBand in scene 3 when dir is negative, and in mirrored form otherwise.
     */
    public static final String[] ANGLER_SPRITE = {"     .---.               ", "    /     \\  ___         ", "   *       `/   \\___/|   ",
            "          /  \u25cf  /    |   ", "         <  \u25b2\u25b2\u25b2      |   ",
            "          \\_____\\___\\|   "};
    /**
     * Like the shark copy, this relies on MIRROR_PAIRS being filled earlier in class
     * initialization.
     */
    public static final String[] ANGLER_SPRITE_MIRRORED = mirrorSprites(ANGLER_SPRITE);

    /**
     * Drawn at a fixed row while the scene-3 progress is inside the sonar window, sweeping from
     * right to left.
     */
    public static final String[] LEVIATHAN_SPRITE = {"       .---.   .\u00b7\u00b0\u00baO                                 ",
            "   ___/     \\___                                     ",
            "  /   '-----'   \\____________________________________",
            " /  \u25cf   \u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584       /  \\",
            "|      \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588=====(    |",
            " \\      \u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580       \\__/",
            "  \\___,-----,___/\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"};

    /**
     * Blank final field that the static block below must assign exactly once.
     */
    public static final String[] SEABED_SPRITE;

    static {
        // stamp keeps the string length, so these rows stay 35 columns. Each insert must fit: the
        // last stamp covers columns 30 to 32, inside 35. An insert past the end would make
        // substring throw.
        String flags = stamp(stamp(stamp(repeat(' ', 35), 2, " \u25b2 "), 30, " \u25b2 "), 16, " \u2691 ");
        // Uses the same three columns as the row above, so each marker sits over its post.
        String posts = stamp(stamp(stamp(repeat(' ', 35), 2, "\u2590\u2588\u258c"), 30, "\u2590\u2588\u258c"), 16, "\u2590\u2588\u258c");
        // substring(1, 34) keeps 33 middle characters and the two border glyphs restore 35, so the
        // stamped posts stay aligned with the rows above.
        String deck = "\u2590" + stamp(stamp(repeat('\u2584', 35), 2, "\u2590\u2588\u258c"), 30, "\u2590\u2588\u258c").substring(1, 34)
                + "\u258c";
        // A mark at every column divisible by 3 (0, 3, … 33) gives 12 marks across 35 columns.
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < 35; i++) {
            dots.append(i % 3 == 0 ? '\u2584' : ' ');
        }
        // Two border glyphs around 33 spaces gives 35 columns, matching the rows above.
        String wall = "\u2588" + repeat(' ', 33) + "\u2588";
        // 1 + 14 + 6 + 13 + 1 = 35 columns, matching the built rows above.
        String base = "\u2588" + repeat('\u2584', 14) + "\u2588\u2580\u2580\u2580\u2580\u2588" + repeat('\u2584', 13) + "\u2588";
        SEABED_SPRITE = new String[]{flags, posts, dots.toString(), deck, wall,
                "\u2588  \u2588\u2580\u2588 \u2588\u2580\u2584\u2580\u2588 \u2584\u2580\u2588 \u2588\u2580\u2588 \u2588\u2580\u2580 \u2588 \u2588 \u2588 \u2588  \u2588",
                "\u2588  \u2588\u2584\u2588 \u2588 \u2580 \u2588 \u2588\u2580\u2588 \u2588\u2580\u2584 \u2588\u2584\u2584 \u2588\u2580\u2588  \u2588   \u2588",
                wall, base};
    }

    // Octahedron used for the spinning wireframe.
    public static final float[][] OCTAHEDRON_VERTICES = {{0f, 1.3f, 0f}, {0f, -1.3f, 0f}, {1.3f, 0f, 0f}, {-1.3f, 0f, 0f},
            {0f, 0f, 1.3f}, {0f, 0f, -1.3f}};
    /**
     * Each entry lists three indices into OCTAHEDRON_VERTICES. The first index is always 0 or 1,
     * so every face touches one of the two y-axis apexes, and the eight faces cover all four side
     * edges above and below.
     */
    public static final int[][] OCTAHEDRON_FACES = {{0, 2, 4}, {0, 4, 3}, {0, 3, 5}, {0, 5, 2}, {1, 4, 2}, {1, 3, 4}, {1, 5, 3}, {1, 2, 5}};

    /**
     * Entry i holds sin(2πi/2048), so a quarter turn is index 512 and a half turn is index 1024.
     */
    public static final float[] SIN = new float[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            SIN[i] = (float) Math.sin(i * 2 * Math.PI / 2048.0);
        }
    }

    // ─────────────────────────── Engine ───────────────────────────

    public ThemePalette theme;
    /**
     * Drives the surface row in drawScene ((0 - depth) / 10 + 17.4) and the darkening in
     * colorForDepth. At depth 0 the surface sits on row 17.4; at 134 it reaches row 4 and the
     * surface scenery stops drawing.
     */
    public double depth;
    /**
     * A fixed seed gives the same spawn sequence on every run, as long as spawnCreature is called
     * in the same order.
     */
    public final Random random = new Random(1993L);
    public final ArrayList<Creature> creatures = new ArrayList<>();
    public final ArrayList<Speck> specks = new ArrayList<>();
    /**
     * Each entry is {column, row, age}. drawScene switches text once age reaches 0.4 and uses 1 -
     * age as alpha, so a bite disappears by age 0.99, below drawText's alpha cutoff.
     */
    public final ArrayList<float[]> bites = new ArrayList<>();
    /**
     * drawScene reads each band's x, y, bob and dir. leftBanner positions the shark sprites,
     * rightBanner the manta, submarineBand the angler, and the two diverSlots the octopus frames.
     */
    public final Band leftBanner = new Band(-40f, 15f, 30f, 5f, 1);
    public final Band rightBanner = new Band(120f, 10f, 17f, 3f, -1);
    public final Band lens = new Band(40f, 18f, 12f, 10f, 0);
    public final Band submarineBand = new Band(110f, 24f, 25f, 6f, -1);
    public final Band station = new Band(40f, 10.5f, 24f, 14f, 0);
    public final Band[] diverSlots = {new Band(14f, 12f, 13f, 5f, 0), new Band(84f, 20f, 13f, 5f, 0)};

    /**
     * Carries typeface, size, colour and alpha for every glyph; drawText resets all three per
     * call.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared between gradients, fills, the shadow oval and triangle outlines. Each user resets
     * shader, alpha or style afterwards, because the next user assumes a plain opaque fill.
     */
    public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * ADD transfer mode sums triangle colours with what is already drawn, so overlapping faces
     * brighten instead of covering each other.
     */
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset and rebuilt for each triangle in drawSubmarine.
     */
    public final Path trianglePath = new Path();
    public final HashMap<Character, boolean[]> glyphCache = new HashMap<>();

    /**
     * Column x is drawn at x * scale pixels, so 112 columns span 1904 pixels at the default.
     */
    public float scale = 17f;        // pixels per column
    /**
     * Pixel height of one text row; every row coordinate passed to drawText, drawWaves and
     * drawSubmarine is multiplied by it.
     */
    public float rowHeight = 30f;
    /**
     * Base text size in pixels before drawText multiplies it by the per-call size factor.
     */
    public float textSize = 26f;
    public double lastTime = -1.0;
    public final float[] scratch = new float[4];
    // 32 projected triangles: three xyz vertices, colour parity, mean depth.
    public final float[][] faces = new float[32][11];
    public final float partDuration = 75f;

    /**
     * Builds a bold face from the given monospace typeface, so every glyph stays on the fixed
     * column grid drawText assumes.
     */
    public SeaRenderer(Typeface mono) {
        textPaint.setTypeface(Typeface.create(mono, Typeface.BOLD));
        // LEFT alignment makes the x passed to Canvas.drawText the glyph's left edge, so col *
        // scale lands on the grid column.
        textPaint.setTextAlign(Paint.Align.LEFT);
        shapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        // Seeds the first zone with four batches placed anywhere on screen. A batch is 3 to 6
        // creatures for schooling kinds and 1 otherwise, so 4 to 24 creatures exist before the
        // first frame.
        for (int i = 0; i < 4; i++) spawnCreature(0, false);
    }

    // ─────────────────────────── Helpers ───────────────────────────

    public static float clamp(float value, float min, float max) {
        // A NaN value fails both comparisons and is returned unchanged.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    public static double smoothstep(double x) {
        // Input is clamped to [0, 1] first, so values outside that range give flat 0 or 1.
        double t = Math.max(0.0, Math.min(1.0, x));
        // Evaluates 3t² − 2t³: x = 0.5 gives 0.5, x = 0.25 gives (3 − 0.5) × 0.0625 = 0.15625.
        return (3.0 - t * 2.0) * (t * t);
    }

    /**
     * Open interval (0.45, 0.8). drawScene checks it against scene progress and buildNotes against
     * a note's position within its step.
     */
    public static boolean inSonarRange(double p) { return p > 0.45 && p < 0.8; }

    public static double midiToHz(int midi) {
        // Equal temperament around MIDI 69 = 440 Hz: 57 gives 220 Hz and 60 gives about 261.63 Hz.
        return Math.pow(2.0, (midi - 69) / 12.0) * 440.0;
    }

    public static float[] midpoint(float[] a, float[] b) {
        // Allocates a new three-component array and reads only the first three entries of each
        // input.
        return new float[]{(a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f, (a[2] + b[2]) / 2f};
    }

    /** Pads every row to the widest one, reverses it and swaps directional glyphs. */
    public static String[] mirrorSprites(String[] rows) {
        // Width counts UTF-16 chars, which matches the one-column-per-char layout of drawText.
        int width = 0;
        for (String row : rows) {
            width = Math.max(width, row.length());
        }
        String[] mirrored = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            StringBuilder padded = new StringBuilder(rows[i]);
            // Padding before reversing keeps shorter rows right-aligned after the flip. For {"ab",
            // "c"} the width is 2, giving "ba" and " c".
            while (padded.length() < width) {
                padded.append(' ');
            }
            StringBuilder reversed = new StringBuilder();
            for (int j = padded.length() - 1; j >= 0; j--) {
                char c = padded.charAt(j);
                // Characters with no partner in MIRROR_PAIRS are copied unchanged; the input array
                // is never modified.
                Character swapped = MIRROR_PAIRS.get(c);
                if (swapped != null) {
                    c = swapped;
                }
                reversed.append(c);
            }
            mirrored[i] = reversed.toString();
        }
        return mirrored;
    }

    public static int blendColor(float t, int from, int to) {
        // Only the red, green and blue bytes of either colour are read; the result is forced fully
        // opaque.
        int r = from >> 16 & 0xff;
        int g = from >> 8 & 0xff;
        int b = from & 0xff;
        // Each channel is interpolated linearly and rounded. Blending 0x000000 to 0xffffff at t =
        // 0.5 gives round(127.5) = 128 per channel, or 0xff808080.
        int rg = Math.round(((to >> 16 & 0xff) - r) * t + r) << 16 | 0xff000000
                | Math.round(((to >> 8 & 0xff) - g) * t + g) << 8;
        // Every call in this class passes t between 0 and 1, where each channel stays within its
        // byte.
        return Math.round(((to & 0xff) - b) * t + b) | rg;
    }

    /** Replaces the characters of {@code text} starting at {@code at} with {@code insert}. */
    public static String stamp(String text, int at, String insert) {
        // Overwrites rather than inserts, so the length is unchanged: stamp("abcde", 1, "XY") is
        // "aXYde". Throws if at + insert.length() exceeds the text length.
        return text.substring(0, at) + insert + text.substring(insert.length() + at);
    }

    public static String repeat(char c, int count) {
        // A count of zero or less returns an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }

    public int colorForDepth(double depthMs) {
        // Depth is divided by 1000 and clamped, then scaled by 0.8, so the background darkens
        // toward black by at most 80%. Depth 500 gives a 0.4 blend. The theme must be assigned
        // before any drawing, since it is used without a null check.
        return blendColor(clamp((float) (depthMs / 1000.0), 0f, 1f) * 0.8f, theme.background, Color.BLACK);
    }

    // ─────────────────────────── Scene ───────────────────────────

    public void drawScene(Canvas canvas, double time, int scene, double progress) {
        // Converts depth to the screen row of the water surface. Depth 0 gives row 17.4 and each
        // 10 units of depth lifts it one row, so deeper views push the surface off the top.
        float surfaceRow = (float) ((0.0 - depth) / 10.0 + 18.0) - 0.6f;
        // Draw width in pixels for full-width fills: 112 columns of scale pixels (1904 at the
        // default scale), or 1920 for a zero-width canvas.
        float cols = canvas.getWidth() > 0 ? 112f * scale : 1920f;

        // Surface scenery is drawn only while the surface lies more than four rows down.
        if (surfaceRow > 4) {
            // The gradient runs from row 4 to the surface row, but the rect starts at row 5.3, so
            // its top part is never painted.
            bgPaint.setShader(new LinearGradient(0, rowHeight * 4f, 0, surfaceRow * rowHeight,
                    blendColor(0.5f, theme.background, Color.BLACK),
                    blendColor(0.25f, theme.background, theme.brightMagenta),
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, rowHeight * 5.3f, cols, surfaceRow * rowHeight, bgPaint);
            // Clears the shader so later bgPaint fills draw solid colour.
            bgPaint.setShader(null);

            canvas.save();
            // Clipping confines the drifting wave bands to the sky strip; restore must follow so
            // later drawing is unclipped.
            canvas.clipRect(0, rowHeight * 5.3f, cols, rowHeight * surfaceRow);
            drawWaves(canvas, rowHeight * 6.5f, rowHeight * (surfaceRow - 1.5f), 6,
                    time * 0.7d, 1.2f, 0.55f, cols);
            canvas.restore();

            // time * 1.6 % 152 lies in [0, 152), so the boat moves right from column −20 and jumps
            // back after reaching 132.
            float boatX = (float) (time * 1.6 % 152.0) - 20f;
            float boatY = surfaceRow - 4.3f + (float) Math.sin(time * 1.2) * 0.25f;
            drawSprite(canvas, BOAT_SPRITE, boatX, boatY, theme.brightForeground, null, 1, 1);

            // Moves left and wraps over the same 152-column span, starting 30 time units ahead in
            // phase.
            float whaleX = 103f - (float) ((time * 1.1 + 30.0) % 152.0);
            double spoutPhase = time * 0.35;
            // Rises by up to 0.9 rows only while the sine is positive; negative half-cycles leave
            // it at the resting row.
            float whaleY = surfaceRow + 1.6f - (float) Math.max(0.0, Math.sin(spoutPhase)) * 0.9f;
            drawSprite(canvas, DIVER_SPRITE, whaleX, whaleY, theme.accent, theme.brightForeground, 1, 1);
            // Bubbles appear only for the part of the rise where the sine exceeds 0.2.
            if (Math.sin(spoutPhase) > 0.2) {
                drawSprite(canvas, BUBBLE_SPRITES[(int) (time * 4.0) % 3], whaleX + 1, surfaceRow - 3, theme.cyan, null, 0.9f, 1);
            }

            for (int i = 0; i < 3; i++) {
                // Spacing is derived from boatX and wrapped modulo 113, so the three sprites move
                // with the boat but offset by 6 columns each. boatX ≥ −20 keeps the sum positive
                // before the modulo.
                float x = (52f + boatX + i * 6) % 113f - 4f + (float) Math.sin(time * 0.3 + i);
                float y = (float) Math.sin(time * 2.1 + i) * 0.18f + (surfaceRow - 1.3f);
                drawSprite(canvas, FISH_SPRITE, x, y, theme.yellow, null, 1, 1);
            }
        }

        // Water line
        if (surfaceRow > 4 && surfaceRow < 40) {
            StringBuilder top = new StringBuilder();
            StringBuilder bottom = new StringBuilder();
            for (int col = 0; col < 112; col++) {
                double wx = col;
                // The sum of two sines ranges over [−2, 2]. Above 1.1 a crest glyph is used, above
                // −0.6 the middle glyph, and the flat glyph otherwise.
                double crest = Math.sin(wx * 0.35 - time * 2.2) + Math.sin(wx * 0.13 + time * 1.3);
                top.append(crest > 1.1 ? '^' : crest > -0.6 ? '~' : '-');
                bottom.append(Math.sin(wx * 0.21 + time * 1.7) > 0.3 ? '~' : ' ');
            }
            // 112 characters are built but the 103-column limit makes drawText drop every column
            // past 102 at size 1.
            drawText(canvas, top.toString(), 0, surfaceRow, theme.cyan, 1, 1, 103f);
            drawText(canvas, bottom.toString(), 0, surfaceRow + 1, theme.accent, 0.45f, 1, 103f);
        }

        // scene 2 ramps 0→1 over the first sixth of its progress; scene 3 holds 1; scene 4 falls
        // back to 0 by progress 0.2; other scenes give 0. Java's ?: nests to the right here.
        float squeeze = scene == 2 ? (float) smoothstep(6 * progress)
                : scene == 3 ? 1 : scene == 4 ? 1 - (float) smoothstep(5 * progress) : 0;
        // Ceiling row runs from 39.2 at squeeze 0 up to 31.2 at squeeze 1.
        float ceiling = (1 - squeeze) * 8f + 31.2f;

        // Creatures, back layer first and hazed toward the depth colour
        for (int layer = 0; layer < 3; layer++) {
            // The back layers draw both smaller glyphs and tighter row spacing, because drawSprite
            // uses rowScale for both.
            float layerScale = layer == 0 ? 0.72f : layer == 1 ? 0.86f : 1;
            float hazeOpacity = layer == 0 ? 0.6f : layer == 1 ? 0.3f : 0;
            int base = colorForDepth(depth);
            for (Creature creature : creatures) {
                if (creature.shade != layer || creature.timer > 0) continue;
                int color;
                // Colour role 0 and any value outside 1–6 fall through to the foreground colour.
                switch (creature.kind.colorRole) {
                    case 1:
                        color = theme.cyan;
                        break;
                    case 2:
                        color = theme.yellow;
                        break;
                    case 3:
                        color = theme.green;
                        break;
                    case 4:
                        color = theme.brightMagenta;
                        break;
                    case 5:
                        color = theme.magenta;
                        break;
                    case 6:
                        color = theme.accent;
                        break;
                    default:
                        color = theme.foreground;
                        break;
                }
                // The back layer blends 60% toward the depth colour and the middle layer 30%; the
                // front layer keeps its full colour.
                if (hazeOpacity > 0) color = blendColor(hazeOpacity, color, base);
                // Vertical bob = sin(freq * time + phase) * amp around the creature's base row.
                float sy = (float) Math.sin(creature.freq * time + creature.phase) * creature.amp + creature.y;
                // Only the front layer gets a highlight colour for eye rows; back layers pass null
                // and draw each row in one colour.
                drawSprite(canvas, creature.sprites, creature.x, sy, color,
                        layer == 2 ? Integer.valueOf(theme.brightForeground) : null, 1, layerScale);
            }
        }

        // Drifting specks
        for (Speck speck : specks) {
            float size = speck.size;
            // Size under 1.2 gives the small glyph, under 2.6 the middle one, anything larger the
            // big one.
            String glyph = size < 1.2f ? "." : size < 2.6f ? "o" : "O";
            // The sideways offset is built from size and phase only and stays within ±0.4 column.
            float sx = speck.x + (float) Math.sin(size * 3f + speck.phase) * 0.4f;
            // Foreground specks draw at alpha 0.75 and full size; others at 0.375 alpha and 0.75
            // size.
            drawText(canvas, glyph, sx, speck.y, theme.cyan, (speck.foreground ? 1f : 0.5f) * 0.75f,
                    speck.foreground ? 1f : 0.75f, 103f);
        }

        // Bites
        for (float[] bite : bites) {
            // Ages below 0.4 show the loud text and then the trailing text, while 1 − age fades
            // both out.
            float age = bite[2];
            drawText(canvas, age < 0.4f ? "*CHOMP*" : "* · °", bite[0], bite[1],
                    theme.red, 1 - age, 1, 103f);
        }

        // && binds tighter than ||, so the manta appears in all of scene 2 and in the second half
        // of scene 1.
        if (scene == 2 || scene == 1 && progress > 0.5) {
            // Fades in from progress 0.5 and reaches full strength at about 0.833, when (progress
            // − 0.5) × 3 hits 1.
            float fade = scene == 1 ? (float) smoothstep((progress - 0.5) * 3.0) : 1f;
            Band band = rightBanner;
            String[] sprite = band.dir > 0 ? mirrorSprites(MANTA_SPRITE) : MANTA_SPRITE;
            drawSprite(canvas, sprite, band.x, band.y + band.bob, theme.brightMagenta, theme.brightForeground, fade, 1);
        }

        if (scene == 2) {
            // The two frames alternate every 1/2.6 time unit.
            int frame = (int) (2.6 * time) % 2;
            for (int i = 0; i < 2; i++) {
                Band slot = diverSlots[i];
                drawSprite(canvas, OCTOPUS_FRAMES[frame], slot.x, slot.y + slot.bob,
                        i == 1 ? theme.cyan : theme.magenta, theme.accent, 1, 1);
            }
        }

        // In scene 3 the shark is hidden while progress is inside the sonar window, so it does not
        // overlap the passing leviathan.
        if (scene == 2 || scene == 3 && !inSonarRange(progress)) {
            Band band = leftBanner;
            String[] sprite = band.dir > 0 ? SHARK_SPRITE : SHARK_SPRITE_MIRRORED;
            drawSprite(canvas, sprite, band.x, band.y + band.bob, theme.accent, theme.red, 1, 1);
        }

        if (scene == 3) {
            // Pulses between 0.2 and 1.0 alpha.
            float lureAlpha = (float) Math.sin(time * 3.0) * 0.4f + 0.6f;
            Band band = submarineBand;
            // The mirrored sprite is chosen for non-negative dir; the lure mark below is drawn
            // only in the unmirrored orientation, 3 columns in and 2 rows down.
            drawSprite(canvas, band.dir < 0 ? ANGLER_SPRITE : ANGLER_SPRITE_MIRRORED, band.x, band.y + band.bob,
                    blendColor(0.25f, theme.magenta, Color.BLACK), theme.yellow, 1, 1);
            if (band.dir < 0) {
                drawText(canvas, "*", band.x + 3f, band.y + band.bob + 2f, theme.yellow, lureAlpha, 1, 103f);
            }
            if (inSonarRange(progress)) {
                // Maps the window (0.45, 0.8) onto a 172-column sweep: progress 0.45 puts it at
                // column 107, and 0.8 at −65.
                float leviathanX = 103f - (float) ((progress - 0.45) / 0.35) * 172f + 4f;
                int hull = blendColor(0.2f, theme.brightMagenta, Color.BLACK);
                drawSprite(canvas, LEVIATHAN_SPRITE, leviathanX, 7.2f, hull, theme.cyan, 0.85f, 1);
                drawText(canvas, "[ leviathan \u00b7 sonar-lock ]", leviathanX + 10f, 6.2f, theme.green, 0.8f, 1, 103f);
            }
        }

        // Near the bottom a ceiling line closes in with the sea floor below it.
        if (squeeze > 0) {
            // At full squeeze the line's alpha is round(63.75) = 64. Alpha is reset afterwards
            // because bgPaint is shared.
            bgPaint.setColor(theme.accent);
            bgPaint.setAlpha(Math.round(63.75f * squeeze));
            float ceilingY = ceiling * rowHeight;
            canvas.drawRect(0, ceilingY, 103 * scale, ceilingY + 1.5f, bgPaint);
            bgPaint.setAlpha(255);

            StringBuilder floor = new StringBuilder();
            for (int col = 0; col < 103; col++) {
                // A fixed per-column pattern: column 0 gives the denser shade ((0 * 5) % 13 = 0),
                // column 1 the dot.
                floor.append((col * 7 + 3) % 11 < 3 ? '░' : (col * 5) % 13 < 2 ? '▒' : '·');
            }
            drawText(canvas, floor.toString(), 0, ceiling + 2.5f,
                    blendColor(0.55f, theme.yellow, Color.BLACK), squeeze, 1, 103f);
            // Eight vents; vent i emits i % 3 + 5 bubbles (5 to 7), stacked upward 0.9 rows apart.
            int[] pitCols = {4, 9, 21, 27, 78, 83, 95, 99};
            for (int i = 0; i < 8; i++) {
                for (int drop = 0; drop < i % 3 + 5; drop++) {
                    // The bubble glyph alternates with each drop and flips every half time unit,
                    // which makes the column shimmer.
                    String bubble = ((int) (time * 2) + drop + i) % 2 == 1 ? "(" : ")";
                    float bx = (float) Math.sin(drop * 0.55 + time * 1.6 + i) * 0.6f + pitCols[i];
                    drawText(canvas, bubble, bx, ceiling + 1.6f - drop * 0.9f,
                            i % 2 == 1 ? theme.green : theme.cyan, squeeze * 0.9f, 1, 103f);
                }
            }
            // A slow ±26-column drift plus a faster ±4 wobble keeps signX between 3 and 63.
            double drift = Math.sin(time / 97.0) * 26.0;
            float signX = (float) (Math.sin(time / 41.0) * 4.0 + drift) + 33f;
            drawSprite(canvas, SEABED_SPRITE, signX, ceiling - 6.6f, theme.accent, null, squeeze, 1);
            // Two crab frames switch every 0.2 time unit; its x wraps over 133 columns starting at
            // −15.
            String crab = (int) (time * 5.0) % 2 == 1 ? "(\\/)(°,,°)(\\/)" : "( /)(°,,°)(\\ )";
            drawText(canvas, crab, (float) (time * 1.3 % 133.0) - 15f, ceiling + 1.5f,
                    theme.red, squeeze, 1, 103f);
        }

        if (scene == 3) {
            // In scene 3 the solid fades in over the first eighth of progress; scene 4 draws it at
            // a fixed 0.9 opacity higher up.
            drawSubmarine(canvas, 18.5f, 5.5f, time, (float) smoothstep(8.0 * progress));
        }

        if (scene == 4) {
            drawSubmarine(canvas, 10.5f, 3.6f, time, 0.9f);
        }
    }

    /** Soft horizontal light bands whose rows drift between {@code top} and {@code bottom}. */
    public void drawWaves(Canvas canvas, float top, float bottom, int layers, double time,
                          float spread, float alpha, float cols) {
        // Seven colours cycled by layer index, so layer 7 would reuse the first.
        int[] palette = {theme.accent, theme.magenta, theme.cyan, theme.yellow, theme.green, theme.red, theme.brightMagenta};
        for (int wI = 0; wI < layers; wI++) {
            // Each band's centre oscillates between top and bottom with its own phase offset of
            // 0.62 per layer.
            float y = (float) ((Math.sin(wI * 0.62 + time * 1.3) * 0.5 + 0.5) * (bottom - top) + top);
            // Half-height is at least 4 pixels before spread; with rowHeight 30 and spread 1.2 it
            // is 12.6 × 1.2 = 15.12 pixels.
            float half = Math.max(4f, rowHeight * 0.42f) * spread;
            int color = palette[wI % 7];
            // Masking with 0xFFFFFF drops the alpha byte to zero, so each band fades from
            // transparent at its edges to the solid colour at its centre.
            bgPaint.setShader(new LinearGradient(0, y - half, 0, y + half,
                    new int[]{color & 0xFFFFFF, color, color & 0xFFFFFF},
                    null, Shader.TileMode.CLAMP));
            // Paint alpha scales the whole gradient: 0.55 gives 140.
            bgPaint.setAlpha(Math.round(255 * alpha));
            canvas.drawRect(0, y - half, cols, y + half, bgPaint);
        }
        // Both shader and alpha must be restored because bgPaint is shared with the other draw
        // calls.
        bgPaint.setShader(null);
        bgPaint.setAlpha(255);
    }

    /** Spinning, bouncing octahedron with every face split into four triangles, plus its shadow. */
    public void drawSubmarine(Canvas canvas, float row, float size, double time, float opacity) {
        double pitch = 0.9 * time;
        double yaw = 1.37 * time;
        double roll = 0.41 * time;
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosRoll = (float) Math.cos(roll);
        float sinRoll = (float) Math.sin(roll);
        // |sin| keeps bounce in [0, 1]; 1 lifts the centre 2.2 rows above row and 0 puts it at
        // row.
        float bounce = (float) Math.abs(Math.sin(1.6 * time));
        // Squash is 0.88 at bounce 0 (the lowest point) and climbs quickly back to 1 as bounce
        // rises, flattening the shape only near contact.
        float squash = 1f - (float) Math.pow(1f - bounce, 6.0) * 0.12f;
        // Horizontal centre fixed at column 52.
        float centerX = 52f * scale;
        float centerY = (row - 2.2f * bounce) * rowHeight;
        float radius = rowHeight * size;

        int faceIndex = 0;
        // Every face is split at its edge midpoints into three corner triangles and a central one,
        // giving the 32 rows of faces.
        for (int face = 0; face < OCTAHEDRON_FACES.length; face++) {
            int[] corners = OCTAHEDRON_FACES[face];
            float[] a = OCTAHEDRON_VERTICES[corners[0]];
            float[] b = OCTAHEDRON_VERTICES[corners[1]];
            float[] c = OCTAHEDRON_VERTICES[corners[2]];
            float[] ab = midpoint(a, b);
            float[] bc = midpoint(b, c);
            float[] ca = midpoint(c, a);
            float[][][] triangles = {{a, ab, ca}, {ab, b, bc}, {ca, bc, c}, {ab, bc, ca}};
            for (int part = 0; part < 4; part++) {
                float[] out = faces[faceIndex++];
                float depthSum = 0f;
                for (int vertex = 0; vertex < 3; vertex++) {
                    float[] point = triangles[part][vertex];
                    float x0 = point[0];
                    float y0 = point[1];
                    float z0 = point[2];
                    // Rotates about y (yaw), then about x (pitch), then about z (roll). Vertex
                    // lengths are preserved, so every rotated z stays within ±1.3.
                    float x1 = x0 * cosYaw - z0 * sinYaw;
                    float z1 = z0 * cosYaw + x0 * sinYaw;
                    float y1 = y0 * cosPitch - z1 * sinPitch;
                    float z2 = z1 * cosPitch + y0 * sinPitch;
                    int offset = vertex * 3;
                    out[offset] = x1 * cosRoll - y1 * sinRoll;
                    out[offset + 1] = y1 * cosRoll + x1 * sinRoll;
                    out[offset + 2] = z2;
                    depthSum += z2;
                }
                // Parity follows the face index, flipped for the central triangle so it contrasts
                // with its three corner neighbours.
                out[9] = ((part == 3 ? 1 : 0) + face) % 2;
                out[10] = depthSum / 3f;
            }
        }

        // Arrays.copyOf copies only the row references, so sorting reorders the copy while faces
        // keeps its fill order for the next frame.
        float[][] sorted = Arrays.copyOf(faces, 32);
        // Ascending mean z, so the lowest-z triangles are drawn first.
        Arrays.sort(sorted, (first, second) -> Float.compare(first[10], second[10]));

        bgPaint.setColor(Color.BLACK);
        // Shadow alpha is (0.5 + 0.5 × bounce) × 45.9 × opacity: 46 at the top of a bounce and 23
        // at the bottom at full opacity.
        bgPaint.setAlpha(Math.round((bounce * 0.5f + 0.5f) * (45.9f * opacity)));
        float shadowHalfWidth = radius * 0.9f;
        // Fixed 1.2 × size rows below row, independent of the bounce.
        float shadowY = (size * 1.2f + row) * rowHeight;
        float shadowHalfHeight = 0.16f * radius;
        canvas.drawOval(centerX - shadowHalfWidth, shadowY - shadowHalfHeight,
                centerX + shadowHalfWidth, shadowY + shadowHalfHeight, bgPaint);
        bgPaint.setAlpha(255);

        for (float[] triangle : sorted) {
            float[] xs = new float[3];
            float[] ys = new float[3];
            for (int vertex = 0; vertex < 3; vertex++) {
                int offset = vertex * 3;
                // Because |z| ≤ 1.3 the denominator stays at least 2.1: z = −1.3 enlarges by about
                // 1.62 and z = 1.3 shrinks to about 0.72.
                float perspective = 3.4f / (triangle[offset + 2] + 3.4f);
                xs[vertex] = triangle[offset] * radius * perspective + centerX;
                ys[vertex] = triangle[offset + 1] * radius * perspective * squash + centerY;
            }
            // Sign of the 2D cross product of the rotated, unprojected x and y of the three
            // vertices; a negative result counts as front facing.
            boolean frontFacing = (triangle[7] - triangle[1]) * (triangle[3] - triangle[0])
                    - (triangle[4] - triangle[1]) * (triangle[6] - triangle[0]) < 0f;

            trianglePath.reset();
            trianglePath.moveTo(xs[0], ys[0]);
            trianglePath.lineTo(xs[1], ys[1]);
            trianglePath.lineTo(xs[2], ys[2]);
            trianglePath.close();

            shapePaint.setStyle(Paint.Style.FILL);
            // Parity 1 picks cyan, parity 0 magenta.
            shapePaint.setColor(triangle[9] > 0.5f ? theme.cyan : theme.magenta);
            float fullAlpha = 255f * opacity;
            // Front faces fill at 42% and back faces at 20% of the opacity-scaled alpha.
            shapePaint.setAlpha(Math.round((frontFacing ? 0.42f : 0.2f) * fullAlpha));
            canvas.drawPath(trianglePath, shapePaint);
            if (frontFacing) {
                // The outline is drawn only on front faces, and bgPaint is switched back to fill
                // at full alpha afterwards for its other users.
                bgPaint.setStyle(Paint.Style.STROKE);
                bgPaint.setStrokeWidth(1.2f);
                bgPaint.setColor(theme.brightForeground);
                bgPaint.setAlpha(Math.round(fullAlpha * 0.35f));
                canvas.drawPath(trianglePath, bgPaint);
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAlpha(255);
            }
        }
    }

    /** Draws a sprite row by row; rows with an eye or lure take the highlight colour. */
    public void drawSprite(Canvas canvas, String[] rows, float x, float y, int color, Integer highlight,
                           float alpha, float rowScale) {
        // Each row moves down by rowScale rows, and drawText also receives rowScale as the glyph
        // size, so scaled sprites shrink in both directions.
        for (int row = 0; row < rows.length; row++) {
            String line = rows[row];
            // The whole row takes the highlight colour when it holds either marked glyph or '*'; a
            // null highlight leaves every row in the base colour.
            boolean highlighted = highlight != null
                    && (line.indexOf('\u25c9') >= 0 || line.indexOf('\u25cf') >= 0 || line.indexOf('*') >= 0);
            drawText(canvas, line, x, row * rowScale + y, highlighted ? highlight : color, alpha, rowScale, 103f);
        }
    }

    /** Draws one glyph per column so every character sits on the grid; spaces and off-screen columns are skipped. */
    public void drawText(Canvas canvas, String text, float x, float y, int color, float alpha, float size, float maxCols) {
        // Alphas at or below 0.01 skip the call entirely, which also skips the paint updates.
        if (alpha <= 0.01f) {
            return;
        }
        textPaint.setTextSize(textSize * size);
        textPaint.setColor(color);
        textPaint.setAlpha(Math.round(clamp(alpha, 0f, 1f) * 255f));
        // Places the baseline inside the row cell: at size 1 with rowHeight 30 it is 30 × y + 24
        // pixels, so y = 0 draws at 24 pixels.
        float baseline = (y - 0.12f * size) * rowHeight + rowHeight * size * 0.92f;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                // Each character advances size columns, so a half-size string packs twice as many
                // glyphs per column.
                float col = i * size + x;
                // Glyphs left of column −2 or right of maxCols − size are skipped: with maxCols
                // 103 and size 1, column 102 is the last drawn.
                if (!(col < -2f) && !(col > maxCols - size)) {
                    // Drawn one character at a time, so each glyph lands on the column grid
                    // regardless of its font advance.
                    canvas.drawText(new char[]{c}, 0, 1, col * scale, baseline, textPaint);
                }
            }
        }
    }

    // ─────────────────────────── Sequencer ───────────────────────────

    public static void addNote(ArrayList<Note> notes, int layer, double time, int midi, double duration,
                               double gain, int harmonic, double jitter, double decay, double[] frequencies) {
        Note note = new Note();
        note.layer = layer;
        note.time = time;
        // Converts the MIDI number once here; note.frequency stores Hz, while the optional
        // frequencies array is stored as passed and may be null.
        note.frequency = midiToHz(midi);
        note.duration = duration;
        note.gain = gain;
        note.harmonic = harmonic;
        note.jitter = jitter;
        note.decay = decay;
        note.frequencies = frequencies;
        notes.add(note);
    }

    /** Builds the notes in [start, end); each zone step of {@code stepLen} seconds begins with a marker note. */
    public static ArrayList<Note> buildNotes(double start, double end, double stepLen) {
        ArrayList<Note> notes = new ArrayList<>();
        // Clamped at zero so a negative start does not create negative steps.
        int firstStep = Math.max(0, (int) Math.floor(start / stepLen));
        // Includes the step that contains end; the per-note time checks below keep the range
        // end-exclusive. With stepLen 60, start 50 and end 130, steps 0 to 2 are visited.
        int lastStep = (int) Math.floor(end / stepLen);

        for (int step = firstStep; step <= lastStep; step++) {
            // Zones repeat every five steps; motif counts completed five-step cycles and shifts
            // the chord pattern choice.
            int layer = step % 5, motif = step / 5;
            double time = step * stepLen;
            double base = 15.0 / ZONE_DURATIONS[layer];

            // A marker is emitted only when the step's own start lies in the window, so a window
            // that opens mid-step gets that step's notes but no marker.
            if (time >= start && time < end) {
                Note marker = new Note();
                marker.marker = true;
                marker.zone = layer;
                marker.time = time;
                notes.add(marker);
            }

            // Index of the first sub-step at or after start; the −1e-9 keeps a sub-step exactly on
            // start from rounding past it. With time 10, base 0.25 and start 10.5 this gives sub
            // 2, and any start before the step gives 0.
            int firstSub = Math.max(0, (int) Math.ceil((start - time) / base - 1e-9));
            for (int sub = firstSub; ; sub++) {
                double subTime = time + sub * base;
                // Stops at the window end or 0.05 before the next step begins.
                if (subTime >= end || subTime >= time + stepLen - 0.05) break;

                // Position within the step from 0 to 1, used only by the abyss layer's sonar
                // window test.
                double local = (subTime - time) / stepLen;
                // 16 sub-steps form a bar, and four bars cycle through the zone's four chords.
                int bar = sub / 16, beat = sub % 16;
                int phrase = bar % 4;
                int[] scale = SCALE_PATTERNS[layer][phrase];
                int size = scale.length;
                // Changes every two bars and shifts with motif and zone: zone 2, motif 0, bar 3
                // gives (1 + 0 + 2) % 3 = 0.
                int[] chord = CHORD_PATTERNS[(bar / 2 + motif + layer) % CHORD_PATTERNS.length];
                // 0–31 position in the 32-entry chord pattern; entries of −1 are rests.
                int lattice = sub % 32;
                // Adds 2 to every MIDI number in zone 4 during odd motifs only.
                int octaveJump = (motif % 2 == 1 && layer == 4) ? 2 : 0;

                // The first addNote argument is the voice (0–3), not the zone. With the first
                // chord {48, 52, 55, 59} this voice plays MIDI 36, and voice 1 at sub 2 plays
                // scale[1] + 12 = 64.
                if (layer == 0) {                          // surface
                    if (beat == 0 || beat == 6 || beat == 8 || beat == 14)
                        addNote(notes, 0, subTime, scale[0] - 12, base * 1.6, 0.34, 2, 0.008, 0.08, null);
                    if (sub % 2 == 0) addNote(notes, 1, subTime, scale[(sub / 2) % size] + 12, base * 1.2, 0.16, 1, 0.008, 0.08, null);
                    if (beat == 0) for (int i = 0; i < 3; i++)
                        addNote(notes, 2, subTime, scale[i] + 12, base * 15, 0.05, 1, 0.35, 1.2, null);
                    int deg = chord[lattice];
                    // deg % size wraps the degree into the chord, so degree 4 plays the root; this
                    // voice sounds only in the last two bars of each four-bar phrase.
                    if (deg >= 0 && phrase >= 2) addNote(notes, 3, subTime, scale[deg % size] + 24, base * 2.5, 0.06, 3, 0.01, 0.18, null);
                } else if (layer == 1) {                    // descent
                    if (beat == 0 || beat == 8)
                        addNote(notes, 0, subTime, scale[0] - 12, base * 7, 0.3, 0, 0.02, 0.4, null);
                    if (sub % 4 == 0)
                        addNote(notes, 1, subTime, scale[size - 1 - (sub / 4) % size] + 12, base * 3, 0.12, 1, 0.01, 0.3, null);
                    if (beat == 0) for (int i = 0; i < 3; i++)
                        addNote(notes, 2, subTime, scale[i] + 12, base * 15.5, 0.055, 0, 0.6, 1.8, null);
                    // Fixed MIDI 88 tick at 0.3 length, not scaled by base; the tick at lattice 3
                    // is quieter.
                    if (lattice == 0) addNote(notes, 3, subTime, 88, 0.3, 0.07, 0, 0.005, 0.25, null);
                    if (lattice == 3) addNote(notes, 3, subTime, 88, 0.3, 0.025, 0, 0.005, 0.25, null);
                } else if (layer == 2) {                    // mid waters
                    if (beat == 0 || beat == 3 || beat == 6 || beat == 10 || beat == 12)
                        addNote(notes, 0, subTime, scale[0] - 12 + (beat == 10 ? 7 : 0), base * 1.4, 0.32, 2, 0.008, 0.08, null);
                    if (beat % 4 == 0) {
                        int i = scale[0] + 12;
                        // Passes three frequencies, the chord's first three tones an octave up,
                        // alongside its single MIDI pitch.
                        addNote(notes, 1, subTime, i, base * 2, 0.07, 3, 0.006, 0.06,
                                new double[]{midiToHz(i), midiToHz(scale[1] + 12), midiToHz(scale[2] + 12)});
                    }
                    if (beat == 0) for (int i = 0; i < 3; i++)
                        addNote(notes, 2, subTime, scale[i] + 12, base * 15, 0.05, 1, 0.4, 1.4, null);
                    int deg = chord[lattice];
                    if (deg >= 0) addNote(notes, 3, subTime, scale[deg % size] + 24, base * 2.2, 0.05, 1, 0.01, 0.2, null);
                } else if (layer == 3) {                    // abyss
                    // Bass two octaves below the chord root, held for almost the whole bar.
                    if (beat == 0) addNote(notes, 0, subTime, scale[0] - 24, base * 15.5, 0.36, 0, 0.5, 2, null);
                    // Plays every chord tone, lifting the odd-indexed ones an octave.
                    if (beat == 0) for (int i = 0; i < size; i++)
                        addNote(notes, 2, subTime, scale[i] + (i % 2 == 1 ? 12 : 0), base * 15.8, 0.06, 2, 1.2, 3, null);
                    if (beat == 0) addNote(notes, 3, subTime, 88, 0.35, 0.06, 0, 0.005, 0.3, null);
                    if (beat == 6) addNote(notes, 3, subTime, 88, 0.35, 0.02, 0, 0.005, 0.3, null);
                    // This arpeggio plays only while the note's position within the step is inside
                    // the sonar window, and on even sub-steps.
                    if (inSonarRange(local) && sub % 2 == 0)
                        addNote(notes, 1, subTime, scale[(sub / 2) % size] + 24, base * 1.6, 0.09, 1, 0.008, 0.3, null);
                } else {                                    // end credits
                    int[] seq = {0, 0, 12, 0, 7, 0, 10, 12};
                    // The offset table cycles every 8 even sub-steps (16 sub-steps), adding
                    // octave, fifth and minor-seventh steps to the bass.
                    if (sub % 2 == 0) addNote(notes, 0, subTime, scale[0] - 12 + seq[(sub / 2) % seq.length] + octaveJump, base * 1.7, 0.3, 2, 0.008, 0.08, null);
                    // Plays on every sub-step; ((sub >> 2) + sub) % size gives indices 0, 1, 2, 3,
                    // then 1, 2 for subs 0 to 5 with a four-tone chord.
                    addNote(notes, 1, subTime, scale[((sub >> 2) + sub) % size] + 12 + octaveJump, base * 0.9, 0.1, 1, 0.008, 0.08, null);
                    // Three-note pad every eighth sub-step.
                    if (beat % 8 == 0) for (int i = 0; i < 3; i++)
                        addNote(notes, 2, subTime, scale[i] + 12 + octaveJump, base * 7.5, 0.045, 1, 0.15, 0.8, null);
                    int deg = chord[lattice];
                    if (deg >= 0) addNote(notes, 3, subTime, scale[deg % size] + 24 + octaveJump, base * 2, 0.055, 3, 0.01, 0.15, null);
                }
            }
        }
        return notes;
    }

    // ─────────────────────────── Creatures ───────────────────────────

    public void spawnCreature(int zone, boolean fromEdge) {
        // Zone must be 0–4 to index SPECIES_BY_ZONE.
        int[] creatureIds = SPECIES_BY_ZONE[zone];
        CreatureKind kind = CREATURES[creatureIds[random.nextInt(creatureIds.length)]];
        int dir = random.nextFloat() < 0.5f ? 1 : -1;
        // 35% of spawns go to the back layer; of the rest 60% go to the middle, giving 39% middle
        // and 26% front overall.
        int shade = random.nextFloat() < 0.35f ? 0 : (random.nextFloat() < 0.6f ? 1 : 2);
        float baseY = Utils.randomInRange(random, 22, 7);
        // Schooling kinds spawn 3 to 6 members and others 1.
        int school = kind.repeats ? random.nextInt(4) + 3 : 1;
        // Zone 0 overrides the row drawn above, but that earlier draw has already advanced random.
        if (zone == 0) baseY = Utils.randomInRange(random, 11, 19);
        // Right-movers from the edge start between columns −28 and −8; left-movers use
        // Utils.randomInRange; non-edge spawns start anywhere in [0, 95).
        float edgeX = fromEdge
                ? (dir > 0 ? -8 - random.nextFloat() * 20 : Utils.randomInRange(random, 20, 107))
                : random.nextFloat() * 95;

        // Back, middle and front layers move at 0.5, 0.8 and full speed of the kind.
        float shadeScale = shade == 0 ? 0.5f : shade == 1 ? 0.8f : 1f;
        float fishScale = kind.scale * shadeScale;
        // Ranges from 0.8 to 1.2 times kind.scale × shadeScale: a kind scale of 7.5 in the back
        // layer gives 3.0 to 4.5.
        float speed = (random.nextFloat() * 0.4f + 0.8f) * fishScale;
        // Left-movers share one mirrored copy across the whole school.
        String[] sprites = dir > 0 ? kind.sprites : mirrorSprites(kind.sprites);

        for (int i = 0; i < school; i++) {
            Creature creature = new Creature();
            creature.kind = kind;
            creature.sprites = sprites;
            creature.dir = dir;
            creature.shade = shade;
            // Members trail the leader against the direction of travel, each 2.5 to 6.5 columns
            // per index step further back.
            creature.x = edgeX - (random.nextFloat() * 4 + 2.5f) * i * dir;
            // Each member's row jitters within ±1.5 of the school's row.
            creature.y = baseY + (random.nextFloat() - 0.5f) * 3f;
            // Each member's speed is 0.88 to 1.12 times the school speed, so the school spreads
            // slowly as it moves.
            creature.speed = (random.nextFloat() * 0.24f + 0.88f) * speed;
            creature.amp = Utils.randomInRange(random, 0.6f, 0.25f);
            creature.freq = Utils.randomInRange(random, 1.4f, 0.6f);
            // Phase is spread over roughly one full cycle so members bob out of step.
            creature.phase = random.nextFloat() * 6.28f;
            creature.wobble = Utils.randomInRange(random, 6, 2);
            creatures.add(creature);
        }
    }
}
