/*
 * Shows the splash layout and, after a two-second delay, sends the user to one of two screens
 * depending on a saved boolean preference. onCreate starts crash reporting and creates
 * preferencesHelper, which mRunnable reads, so onCreate must run before the runnable fires.
 * onStart posts mRunnable on a fresh Handler, and onStop removes it. Leaving the screen before the
 * delay therefore cancels navigation, and coming back starts the full two seconds again.
 */
package com.ralvelor.vizncompanionapp.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper

import io.fabric.sdk.android.Fabric

class SplashActivity : AppCompatActivity() {
    private lateinit var mAnimation: Animation
    private val SPLASH_DELAY: Long = 2000 //2 sec delay time


    //Handler that posts the delayed navigation
    private var mDelayHandler: Handler? = null

    lateinit var preferencesHelper: PreferencesHelper

    /**
     * Runs on the main thread once the delay ends, and does nothing if the activity is already
     * finishing. If the saved flag is true the user goes to DiscoverActivity; otherwise the user
     * goes to InfoActivity with a "lunch" extra. Both branches call finish so that Back does not
     * return to the splash.
     */
    val mRunnable: Runnable = Runnable {
        if (!isFinishing) {
            if (preferencesHelper.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN)) {
                //navigate user to discover screen
                intent = Intent(this@SplashActivity, DiscoverActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                finish()
            } else {

                //redirect user to Info screen
                intent = Intent(this@SplashActivity, InfoActivity::class.java)
                intent.putExtra("lunch", "lunch")
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                finish()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Fabric.with(this, Crashlytics())

        //initialize shared preference
        preferencesHelper = PreferencesHelper( this )
    }

    override fun onStart() {
        super.onStart()

        val appVersion = findViewById<TextView>(R.id.tvAppVersion)
        appVersion.text = "Version 0.5"

        mAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)



        /* Create a Handler and post the runnable after the mentioned delay */
        mDelayHandler = Handler()
        // A new Handler is made on every onStart, so each time the activity becomes visible the
        // countdown restarts from SPLASH_DELAY.
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    override fun onStop() {
        super.onStop()

        // Removing the pending callback stops navigation from firing while the activity is
        // stopped. Nulling the handler makes the next onStart build a fresh one.
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }
        mDelayHandler = null
    }
}
