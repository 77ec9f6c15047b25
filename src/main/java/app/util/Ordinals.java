package app.util;

/**
 * Draw style of a boot-screen line kind: 1 plain text (kinds 1 and 2), 2 service status (3),
 * 3 heading (4), 4 typed command (5), 5 banner row (6), 6 stamp (7), 7 empty line (8), 0 other.
 */
public final class Ordinals {

    public static int of(int kind) {
        switch (kind) {
            case 1:
            case 2:
                return 1;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return kind - 1;
            default:
                return 0;
        }
    }
}
