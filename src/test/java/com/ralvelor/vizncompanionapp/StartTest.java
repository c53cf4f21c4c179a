/*
 * Starts the launcher activity from the manifest, as the system would, and checks where the splash
 * hands over. On first launch it opens InfoActivity with a "lunch" extra; once the info-seen flag
 * is in preferences it opens DiscoverActivity. launch() is package-visible so that InfoTest can
 * reach the info screen the same way.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;


import com.ralvelor.vizncompanionapp.activities.DiscoverActivity;
import com.ralvelor.vizncompanionapp.activities.InfoActivity;
import com.ralvelor.vizncompanionapp.utility.AppConstant;
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher activity, started as the system starts it, hands over to the next screen.
 * This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the manifest's MAIN/LAUNCHER activity, waits out the splash, returns what opened. */
    static Intent launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest, so the test follows whichever activity is
        // declared there.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Printed so that a run from the command line shows which activity started.
        System.out.println("Started " + launcher.getSimpleName() + ": "
                + ((TextView) splash.findViewById(R.id.tvAppVersion)).getText());
        assertEquals("Version 0.5", ((TextView) splash.findViewById(R.id.tvAppVersion)).getText().toString());
        // Two seconds of main-looper time let the splash's delayed handover run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Opened " + next.getComponent().getShortClassName());
        // The splash finishes after handing over.
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstLaunchOpensInfo() throws Exception {
        Intent next = launch();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        // "lunch" is the key and value exactly as the app spells them.
        assertEquals("lunch", next.getStringExtra("lunch"));
    }

    @Test
    public void laterLaunchOpensDiscover() throws Exception {
        // Saving the seen flag before launch makes the splash hand over to Discover instead.
        new PreferencesHelper(RuntimeEnvironment.getApplication())
                .savePreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN, true);
        Intent next = launch();
        assertEquals(DiscoverActivity.class.getName(), next.getComponent().getClassName());
        // Discover gets no "lunch" extra.
        assertEquals(null, next.getStringExtra("lunch"));
    }
}
