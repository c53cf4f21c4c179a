package com.ralvelor.vizncompanionapp.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.NetworkChangeReceiver

class NetworkErrorActivity : AppCompatActivity() {

    private var handler: Handler? = null

    private val networkChangeReceiver = NetworkChangeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_error)
    }

    override fun onResume() {
        super.onResume()

        networkChangeReceiver.setTimer(this)
        // Only one polling loop runs: the previous resume's loop is removed first.
        handler?.removeCallbacks(timetask)
        handler = Handler(Looper.getMainLooper())
        // AppConstant.IS_INTERNET is polled every 1000 ms, starting one second after resume.
        handler?.postDelayed(timetask, 1000)

        // This flag stays true while the screen is visible. It is cleared only once internet is
        // detected.
        AppConstant.IS_NETWORK_SCREEN_ON = true

        onClickListeners()

    }

    // Checks the connection every second and closes this screen once internet is back
    private val timetask = object : Runnable {
        override fun run() {

            if(AppConstant.IS_INTERNET){
                AppConstant.IS_NETWORK_SCREEN_ON = false
                finishActivity()
            }else{
                // The task reposts itself until IS_INTERNET becomes true or the screen is
                // destroyed.
                handler?.postDelayed(this,1000)
            }


        }
    }

    private fun onClickListeners(){
        findViewById<Button>(R.id.btn_wifi_connection).setOnClickListener {
            startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        }
    }

    private fun finishActivity(){
        networkChangeReceiver.stopTimer()
        finish()
        AppConstant.IS_NETWORK_SCREEN_ON = false
    }

    /**
     * With back disabled, the screen closes itself only through finishActivity, once internet is
     * detected.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    override fun onDestroy() {
        // The timer is stopped before super.onDestroy(), so it does not outlive the screen.
        networkChangeReceiver.stopTimer()
        handler?.removeCallbacks(timetask)
        super.onDestroy()

    }
}
