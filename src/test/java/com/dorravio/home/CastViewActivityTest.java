/*
 * Tests the cast view activity for a text cast and an image cast. Each test starts the activity by
 * class name with the cast receiver's extras. The text test checks the visible texts and that BACK
 * finishes the activity. The image test waits for the decoded bitmap and compares its size and a
 * pixel with the file that was written.
 */
package com.dorravio.home;

import static com.dorravio.home.CastPlayerActivityTest.activityClass;
import static com.dorravio.home.MainActivityTest.key;
import static com.dorravio.home.CastPlayerActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cast text and image screen, started with the cast receiver's extras. */
@RunWith(RobolectricTestRunner.class)
public class CastViewActivityTest {
    /**
     * Taken when each test instance is built, and used to build intents and find the cache
     * directory.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsATextAndClosesOnBack() {
        Class<? extends Activity> view = activityClass("com.dorravio.home.CastViewActivity");
        Activity a = Robolectric.buildActivity(view, new Intent(app, view).putExtra("cast.id", "t1")
                .putExtra("cast.kind", "text").putExtra("cast.text", "Hello from the PC")
                .putExtra("cast.from", "Laptop")).setup().get();
        assertTrue(texts(a).contains("Hello from the PC"));
        // With no title extra, the default note title shows beside the text, and from_prefix is
        // formatted with the cast.from value.
        assertTrue(texts(a).contains(a.getString(R.string.note_default)));
        assertTrue(texts(a).contains(a.getString(R.string.from_prefix, "Laptop")));
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void showsACastImageFile() throws Exception {
        Class<? extends Activity> view = activityClass("com.dorravio.home.CastViewActivity");
        // The PNG is saved under the cache's cast directory with no file extension, and only its
        // name goes in cast.file.
        File file = new File(app.getCacheDir(), "cast/picture");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A single opaque colour fills the bitmap, so any pixel inside it must read back as
        // 0xff336699.
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity a = Robolectric.buildActivity(view, new Intent(app, view).putExtra("cast.id", "i1")
                .putExtra("cast.kind", "image").putExtra("cast.file", "picture")).setup().get();
        ImageView image = image(a.getWindow().getDecorView());
        // Decoding happens off the main thread, so each of up to 100 rounds sleeps 20 ms and
        // advances the looper by 20 ms.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // the picture shown is the file's image, decoded whole (64 x 48 is under the screen's bounds)
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        // (10,10) lies inside the 64 x 48 bitmap, and the pixel there must keep the exact colour
        // after the PNG round trip.
        assertEquals(0xff336699, shown.getPixel(10, 10));
    }

    /**
     * Searches depth-first in child order and returns the first ImageView it finds, or null when
     * the tree has none.
     */
    static ImageView image(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
