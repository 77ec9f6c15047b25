/*
 * Looks up colours and shapes by user-supplied name in the RemotePaneUtils tables and turns them
 * into ARGB ints or float arrays. Names are trimmed and lower-cased, then run through alias pairs
 * before matching. colorForName and accentColor both read four-slot colour groups, and
 * paletteCoefficients parses each shape path once and caches it in palette.
 */
package app.ui;

import java.util.Locale;

public abstract class ColorUtils {
    /**
     * Lazy cache filled by paletteCoefficients, one slot per shape name.
     */
    public static final float[][] palette = new float[14][];
    public static float[] scratch;
    public static final String defaultName = RemotePaneUtils.shapeNames[0];
    public static final float[][] secondaryPalette = new float[14][];
    public static final float[][] tertiaryPalette = new float[14][];
    public static final String[] colorNames = {RemotePaneUtils.colorPalette[0], RemotePaneUtils.colorPalette[4], RemotePaneUtils.colorPalette[8], RemotePaneUtils.colorPalette[12], RemotePaneUtils.colorPalette[16], RemotePaneUtils.colorPalette[20], RemotePaneUtils.colorPalette[24], RemotePaneUtils.colorPalette[28], RemotePaneUtils.colorPalette[32], RemotePaneUtils.colorPalette[36], RemotePaneUtils.colorPalette[40]};

    /**
     * Drops the first character (the # prefix), parses the rest as hex and forces full alpha, e.g.
     * "#141416" gives 0xFF141416.
     */
    public static int parseHexColor(String hex) {
        return Integer.parseInt(hex.substring(1), 16) | 0xff000000;
    }

    /**
     * Returns the position in colorNames, or -1 when nothing matches; null is treated as the empty
     * string.
     */
    public static int colorIndex(String str) {
        String i;
        if (str == null) {
            i = "";
        } else {
            i = str.trim().toLowerCase(Locale.ROOT);
        }
        String[] strArr = RemotePaneUtils.colorNames;
        int i2 = 0;
        // Walks RemotePaneUtils.colorNames as alias/target pairs at even indexes 0 to 8; a match
        // replaces the name, and later pairs see the replaced name, so aliases can chain.
        while (true) {
            int i4 = i2 + 1;
            if (i4 >= 10) {
                break;
            }
            if (strArr[i2].equals(i)) {
                i = strArr[i4];
            }
            i2 += 2;
        }
        for (int i5 = 0; i5 < 11; i5++) {
            if (colorNames[i5].equals(i)) {
                return i5;
            }
        }
        return -1;
    }

    public static int colorForName(String str) {
        int iColorIndex = colorIndex(str);
        if (iColorIndex < 0) {
            return parseHexColor("#141416");
        }
        String[] strArr = RemotePaneUtils.colorPalette;
        // Each colour occupies four slots in colorPalette starting at index*4 with the name first,
        // so colour 3 starts at slot 12.
        int i = iColorIndex * 4;
        // An empty slot +2 selects slot +3; otherwise slot +1 is used.
        if (strArr[i + 2].isEmpty()) {
            i += 3;
        } else {
            i++;
        }
        return parseHexColor(strArr[i]);
    }

    public static int contrastingText(int i) {
        // Weighted sum of the red, green and blue bytes (0.2126, 0.7152, 0.0722) scaled to 0..1;
        // below 0.16 returns -723723, otherwise #141416, e.g. black scores 0 and white scores 1.
        if (((i & 255) * 0.0722f + ((((i >> 8) & 255) * 0.7152f) + (((i >> 16) & 255) * 0.2126f))) / 255.0f < 0.16f) {
            return -723723;
        }
        return parseHexColor("#141416");
    }

    public static int accentColor(String str) {
        int i = colorIndex(str);
        // Unknown names fall back to orange before the fixed value below is used.
        if (i < 0) {
            i = colorIndex("orange");
        }
        // Without the colour groups (RemotePaneUtils leaves them empty) orange is the orb's own
        // default, the fill OrbView starts with.
        if (i < 0) {
            return 0xFFE06512;
        }
        String[] strArr = RemotePaneUtils.colorPalette;
        int i2 = i * 4;
        // Here a non-empty slot +2 is used and slot +1 is the fallback, the reverse of the choice
        // in colorForName.
        if (strArr[i2 + 2].isEmpty()) {
            i2++;
        } else {
            i2 += 2;
        }
        return parseHexColor(strArr[i2]);
    }

    public static int paletteIndex(String str) {
        String i;
        if (str == null) {
            i = "";
        } else {
            i = str.trim().toLowerCase(Locale.ROOT);
        }
        // Exact shape names win over aliases; shapeAliases holds alias/target pairs at even
        // indexes 0 to 54, and an alias whose target is not a shape name is passed over while the
        // scan goes on.
        for (int i2 = 0; i2 < 14; i2++) {
            if (RemotePaneUtils.shapeNames[i2].equals(i)) {
                return i2;
            }
        }
        String[] strArr = RemotePaneUtils.shapeAliases;
        int i3 = 0;
        while (true) {
            int i5 = i3 + 1;
            if (i5 >= 56) {
                return -1;
            }
            if (strArr[i3].equals(i)) {
                for (int i6 = 0; i6 < 14; i6++) {
                    if (RemotePaneUtils.shapeNames[i6].equals(strArr[i5])) {
                        return i6;
                    }
                }
            }
            i3 += 2;
        }
    }

    public static boolean isKnownPaletteName(String str) {
        if (paletteIndex(str) >= 0) {
            return true;
        }
        return false;
    }

    public static float[] parseFloatList(String str) {
        // Each comma-separated entry is trimmed; any entry Float.parseFloat rejects, an empty one
        // included, throws NumberFormatException.
        String[] strArrSplit = str.split(",");
        float[] fArr = new float[strArrSplit.length];
        for (int i = 0; i < strArrSplit.length; i++) {
            fArr[i] = Float.parseFloat(strArrSplit[i].trim());
        }
        return fArr;
    }

    /**
     * Synchronized, so two threads never parse the same slot at once; the cached array itself is
     * returned, so a caller that writes to it changes the cache.
     */
    public static synchronized float[] paletteCoefficients(int i) {
        float[][] fArr;
        fArr = palette;
        if (fArr[i] == null) {
            fArr[i] = parseFloatList(RemotePaneUtils.shapePaths[i]);
        }
        return fArr[i];
    }

    /**
     * Unknown names map to shapeNames[0], the same value as defaultName.
     */
    public static String canonicalPaletteName(String str) {
        int iPaletteIndex = paletteIndex(str);
        if (iPaletteIndex < 0) {
            iPaletteIndex = 0;
        }
        return RemotePaneUtils.shapeNames[iPaletteIndex];
    }

    /**
     * Applies the standard 2D rotation matrix for f3 degrees to (f, f2), e.g. (1, 0) at 90 gives
     * about (0, 1).
     */
    public static float[] rotatePoint(float f, float f2, float f3) {
        double radians = (f3 * 3.141592653589793d) / 180.0d;
        float fCos = (float) Math.cos(radians);
        float fSin = (float) Math.sin(radians);
        return new float[]{(f * fCos) - (f2 * fSin), (fCos * f2) + (fSin * f)};
    }
}
