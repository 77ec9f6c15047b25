package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every numeric resource id in the code resolves, through the package aapt2 builds, to a resource of its type. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    static final String[] TYPES = {null, "array", "attr", "bool", "color", "dimen", "drawable", "font", "id",
            "integer", "layout", "mipmap", "raw", "string"};

    @Test
    public void everyNumericIdResolvesToItsType() throws Exception {
        TreeSet<Integer> ids = new TreeSet<>();
        Pattern literal = Pattern.compile("\\b21[0-9]{8}\\b");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = literal.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) {
                    long value = Long.parseLong(m.group());
                    if (value >= 0x7f010000L && value <= 0x7f0dffffL) ids.add((int) value);
                }
            }
        }
        assertTrue(ids.size() > 400);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (int id : ids) {
            String type = TYPES[(id >> 16) & 0xff];
            assertEquals(Integer.toHexString(id), type, res.getResourceTypeName(id));
            switch (type) {
                case "array": assertNotNull(res.getStringArray(id)); break;
                case "bool": res.getBoolean(id); break;
                case "drawable": case "mipmap": assertNotNull(res.getDrawable(id, null)); break;
                case "font": assertNotNull(res.getFont(id)); break;
                case "layout": assertNotNull(res.getLayout(id)); break;
                case "raw":
                    try (InputStream in = res.openRawResource(id)) {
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
