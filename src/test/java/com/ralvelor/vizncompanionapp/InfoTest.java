/*
 * Covers both ways the info screen opens: after the splash on first launch (through
 * StartTest.launch) and from Discover's info menu. The seen flag in preferences separates the two
 * paths. On the first path, setup stores the flag and Next opens Discover. On the menu path the
 * flag stays unset, the screen shows an up arrow and BUTTON_TEXT, and Next only finishes the
 * screen.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.Button;


import com.ralvelor.vizncompanionapp.activities.DiscoverActivity;
import com.ralvelor.vizncompanionapp.activities.InfoActivity;
import com.ralvelor.vizncompanionapp.utility.AppConstant;
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The info screen on first launch and from Discover's info menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Reads the stored flag that marks the info screen as seen; it is false while never saved.
     */
    private static boolean infoSeen() {
        return new PreferencesHelper(RuntimeEnvironment.getApplication())
                .loadSavedBooleanPreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN);
    }

    @Test
    public void firstLaunchStoresFlagAndNextOpensDiscover() throws Exception {
        // launch() itself asserts that the splash finished, and returns the intent it started,
        // which with fresh preferences is the info screen.
        Intent info = StartTest.launch();
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // Setup alone stores the flag, before any tap.
        assertTrue(infoSeen());

        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(DiscoverActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The info screen finishes as it opens Discover, so Back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromDiscoverMenuNextGoesBack() {
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        shadowOf(discover).clickMenuItem(R.id.action_info);
        Intent info = shadowOf(discover).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // Checks the DISPLAY_HOME_AS_UP bit, which is set only on the menu path.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Button next = activity.findViewById(R.id.btnNext);
        assertEquals(AppConstant.BUTTON_TEXT, next.getText().toString());
        next.performClick();
        assertTrue(activity.isFinishing());
        // The flag stays unset, so a later launch would still show info first.
        assertFalse(infoSeen());
    }
}
