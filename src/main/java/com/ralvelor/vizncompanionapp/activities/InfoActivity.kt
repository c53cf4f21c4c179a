/*
 * Shows the info screen in one of two modes set by the "lunch" extra. Without the extra the screen
 * has been opened from a menu: it gets an up arrow, the button reads BUTTON_TEXT, and the button
 * goes back. With the extra the screen is a launch step: it saves SHARED_KEY_LAUNCH_INFO_SCRREN as
 * true, and the button opens DiscoverActivity.
 */
package com.ralvelor.vizncompanionapp.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper

class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Any non-null value selects the launch mode.
        val getIntentValue : String? = intent.getStringExtra("lunch")
        if(getIntentValue == null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            findViewById<Button>(R.id.btnNext).text = AppConstant.BUTTON_TEXT
        }else{
            val preferences = PreferencesHelper(this)
            // Saved as soon as the screen shows, before the button is tapped.
            preferences.savePreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN,true)
        }

        findViewById<Button>(R.id.btnNext).setOnClickListener {

            if(getIntentValue == null) {
                onBackPressed()
            }
            else{
                intent = Intent(this, DiscoverActivity::class.java)
                startActivity(intent)
                // Finishing here keeps back from DiscoverActivity from returning to this screen.
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        }

    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
