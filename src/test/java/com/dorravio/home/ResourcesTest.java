package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The numeric resource ids that the code uses resolve, through the package that aapt2 builds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void pinnedIdsResolveToTheirTypes() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(2130771971, R.array.default_pinned_packages);
        assertNotNull(res.getStringArray(2130771971));
        assertEquals("bool", res.getResourceTypeName(2130903040));
        res.getBoolean(2130903040);
        assertNotNull(res.getDrawable(2131099660, null));
        assertNotNull(res.getFont(2131165184));
        assertEquals("id", res.getResourceTypeName(2131230768));
        assertNotNull(res.getLayout(2131361794));
        assertNotNull(res.getDrawable(2131427328, null));
        try (InputStream banner = res.openRawResource(2131492864)) {
            assertTrue(banner.read() > 0);
        }
        assertEquals("string", res.getResourceTypeName(2131558986));
        assertTrue(res.getString(2131558986).length() > 0);
    }
}
