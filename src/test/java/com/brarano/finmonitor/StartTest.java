package com.brarano.finmonitor;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toolbar;

import com.brarano.finmonitor.activity.MainActivity;

import unnamed.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The first start only checks the activity type; the start page is checked after the preference
 * below is set.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainWindowWithToolbarAndDrawer() {
        Activity activity = AppLauncher.start();
        assertTrue(activity instanceof MainActivity);

        // The first start opens the quick setup; from the next start on, the start page chosen in Settings.
        AppPreferences.setMainActivityOpened(true);
        activity = AppLauncher.start();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertEquals(activity.getString(R.string.dashboard), toolbar.getTitle().toString());
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));

        // The drawer button is found by type among the toolbar's children, so any other
        // ImageButton there is clicked too.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));

        ListView drawer = activity.findViewById(R.id.drawer);
        // Position 1 of the drawer list must be Operations: the click closes the drawer and
        // retitles the toolbar.
        drawer.performItemClick(null, 1, 1);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals(activity.getString(R.string.operations), toolbar.getTitle().toString());
    }
}
