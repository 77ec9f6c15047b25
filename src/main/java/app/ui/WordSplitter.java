package app.ui;

import java.util.HashMap;

/** Block letters: text in a 5-row font, '#' for a filled cell and ' ' for an empty one. */
public final class WordSplitter {

    public static final HashMap<Character, String[]> FONT = new HashMap<>();

    static {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.!:/";
        String[] rows = {
            ".##. ###. .### ###. #### #### .### #..# ### ..## #..# #... #...# #..# .##. ###. .##. ###. .### ### #..# #...# #...# #...# #.#. #### .##. .#. ###. ###. #..# #### .### #### .##. .##. .... . # . ...#",
            "#..# #..# #... #..# #... #... #... #..# .#. ...# #.#. #... ##.## ##.# #..# #..# #..# #..# #... .#. #..# #...# #...# .#.#. #.#. ...# #..# ##. ...# ...# #..# #... #... ...# #..# #..# .... . # # ..#.",
            "#### ###. #... #..# ###. ###. #.## #### .#. ...# ##.. #... #.#.# #.## #..# ###. #..# ###. .##. .#. #..# .#.#. #.#.# ..#.. .#.. .##. #..# .#. .##. .##. #### ###. ###. ..#. .##. .### #### . # . .#..",
            "#..# #..# #... #..# #... #... #..# #..# .#. #..# #.#. #... #...# #..# #..# #... #.## #.#. ...# .#. #..# .#.#. ##.## .#.#. .#.. #... #..# .#. #... ...# ...# ...# #..# .#.. #..# ...# .... . . # #...",
            "#..# ###. .### ###. #### #... .### #..# ### .##. #..# #### #...# #..# .##. #... .### #..# ###. .#. .##. ..#.. #...# #...# .#.. #### .##. ### #### ###. ...# ###. .##. .#.. .##. .##. .... # # . #...",
        };
        String[][] cells = new String[5][];
        for (int r = 0; r < 5; r++) cells[r] = rows[r].split(" ");
        for (int i = 0; i < chars.length(); i++) {
            String[] glyph = new String[5];
            for (int r = 0; r < 5; r++) glyph[r] = cells[r][i].replace('.', ' ');
            FONT.put(chars.charAt(i), glyph);
        }
        FONT.put(' ', new String[] {"  ", "  ", "  ", "  ", "  "});
    }

    /** Five rows of the text in block letters, one empty column after each letter. */
    public static char[][] toBlockLetters(String text) {
        StringBuilder[] out = new StringBuilder[5];
        for (int r = 0; r < 5; r++) out[r] = new StringBuilder();
        for (char c : text.toUpperCase().toCharArray()) {
            String[] glyph = FONT.get(c);
            if (glyph == null) glyph = FONT.get(' ');
            for (int r = 0; r < 5; r++) out[r].append(glyph[r]).append(' ');
        }
        char[][] rows = new char[5][];
        for (int r = 0; r < 5; r++) rows[r] = out[r].toString().toCharArray();
        return rows;
    }
}
