/*
 * Checks that each resource id pinned in public.xml resolves to a resource of the type its id
 * encodes. It collects every id from the file, then compares the type name the app's Resources
 * report against an entry of TYPES. Where the type can be loaded, it also loads the resource. The
 * last check ties one generated R constant to a fixed number.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource id the code uses, pinned by public.xml to its first number, resolves through the package aapt2 builds to a resource of its type. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Indexed by bits 16 to 23 of an id, so index 0 has no type and stays null.
     */
    static final String[] TYPES = {null, "array", "attr", "bool", "color", "dimen", "drawable", "font", "id",
            "integer", "layout", "mipmap", "raw", "string"};

    @Test
    public void everyNumericIdResolvesToItsType() throws Exception {
        TreeSet<Integer> ids = new TreeSet<>();
        // Only ids written as 0x7f followed by six lowercase hex digits count, and the prefix is
        // kept in the captured group.
        Pattern pinned = Pattern.compile("id=\"0x(7f[0-9a-f]{6})\"");
        Matcher m = pinned.matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8"));
        while (m.find()) ids.add(Integer.parseInt(m.group(1), 16));
        // Guards against the pattern matching little or nothing, which would let the loop pass
        // without checking anything.
        assertTrue(ids.size() > 400);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (int id : ids) {
            // For example, 0x7f020005 shifted right by 16 is 0x7f02, and masked with 0xff it gives
            // index 2, so "attr" is expected.
            String type = TYPES[(id >> 16) & 0xff];
            assertEquals(Integer.toHexString(id), type, res.getResourceTypeName(id));
            switch (type) {
                case "array": assertNotNull(res.getStringArray(id)); break;
                // No assertion: the call must only not throw.
                case "bool": res.getBoolean(id); break;
                case "drawable": case "mipmap": assertNotNull(res.getDrawable(id, null)); break;
                case "font": assertNotNull(res.getFont(id)); break;
                case "layout": assertNotNull(res.getLayout(id)); break;
                case "raw":
                    try (InputStream in = res.openRawResource(id)) {
                        // Needs a first byte that is neither end of stream (-1) nor zero, so an
                        // empty raw file fails.
                        assertTrue(in.read() > 0);
                    }
                    break;
                case "string": assertNotNull(res.getString(id)); break;
                default: break;
            }
        }
        assertEquals(2130771971, R.array.tv_app_packages);
    }
}
