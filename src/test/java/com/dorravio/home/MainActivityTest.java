package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.ui.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen as Android starts it (HOME / LEANBACK launcher), with the runner's three sample apps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() throws Exception {
        Start.installApps(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String rowLabels(HomeView home) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < home.appList.getItemCount(); i++) labels.append(home.appList.getLabelAt(i)).append(',');
        return labels.toString();
    }

    @Test
    public void firstFrameShowsHeaderTabsAndAppRow() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        assertSame(a.container, home.getParent());
        assertNotNull(home.palette);
        assertTrue(home.header.isShown());
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf(i + 1), home.tabs[i].getText().toString());
            assertEquals(View.VISIBLE, home.tabs[i].getVisibility());
        }
        assertTrue(home.appsRow.isShown());
        for (String label : new String[]{"Video", "Music", "News"}) assertTrue(rowLabels(home).contains(label + ","));
        // The row has a tile per app after the leading TV tile, and shows those that fit.
        assertEquals(home.appList.getItemCount() + 1, home.appsAdapter.getItemCount());
        assertTrue(home.appsRow.getChildCount() > 1);
    }
}
