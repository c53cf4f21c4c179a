/*
 * Watches connectivity for the app: each broadcast received here restarts a timer that runs a
 * connection check every 5000 ms on a background AsyncTask. The check counts the device as online
 * only when the active network is Wi-Fi and one of three public hosts answers HTTP 200. Each check
 * writes the shared AppConstant.IS_INTERNET flag. When it fails, it stores a Wi-Fi-lost preference
 * and, if the app is in the foreground and AppConstant.IS_NETWORK_SCREEN_ON is false, opens
 * NetworkErrorActivity. The receiver and its inner tasks share context, preference, isInBackground
 * and mTimer, so setTimer must run before the first check.
 */
package com.ralvelor.vizncompanionapp.utility

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Build
import com.ralvelor.vizncompanionapp.activities.NetworkErrorActivity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask

class NetworkChangeReceiver : BroadcastReceiver() {

    /**
     * At most one timer lives here, because setTimer cancels any previous one before creating the
     * next.
     */
    private var mTimer: Timer? = null
    private var context: Context? = null
    var preference: PreferencesHelper? = null
    /**
     * Refreshed by onReceive and again on every timer tick. CheckConnection reads it to keep the
     * error screen from opening while the app is in the background.
     */
    private var isInBackground: Boolean = false

    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        isInBackground = isAppIsInBackground(context)
        if (context != null) setTimer(context)

    }


    fun setTimer(context: Context) {
        // Cancelling first means repeated broadcasts restart the schedule instead of stacking
        // parallel timers.
        stopTimer()
        this.context = context
        // The preference is created here, so it stays null until the first setTimer call;
        // CheckConnection guards against that.
        preference = PreferencesHelper(context)
        mTimer = Timer()
        // A delay of 0 runs the first check at once on the timer's thread, then every 5000 ms at a
        // fixed rate.
        mTimer!!.scheduleAtFixedRate(CheckForConnection(), 0, 5000)
    }

    /**
     * Does nothing when no timer is running, so it can be called repeatedly.
     */
    fun stopTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }


    // Periodically refreshes the foreground state and re-checks the connection
    private inner class CheckForConnection :
        TimerTask() {

        /**
         * Both branches start the same check; they differ only in the isInBackground value that
         * the check will read.
         */
        override fun run() {
            if (!isAppIsInBackground(context)) {
                isInBackground = false
                CheckConnection(context).execute()
            } else {

                isInBackground = true
                CheckConnection(context).execute()

            }


        }
    }

    /**
     * Receives the context at construction and keeps it in its own field, which shadows the
     * receiver's context.
     */
    private inner class CheckConnection(private var context: Context?) : AsyncTask<Void, Void, Boolean>() {


        /**
         * Returns the same value it writes to AppConstant.IS_INTERNET.
         */
        override fun doInBackground(vararg params: Void): Boolean {

            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val wifi: NetworkInfo? = cm.activeNetworkInfo
            val isEnabled: Boolean
            // Only an active Wi-Fi network is probed. Mobile data or no active network goes
            // straight to the offline branch.
            if (wifi != null && wifi.type == ConnectivityManager.TYPE_WIFI) {
                // The hosts are tried in order and the first 200 stops the probing. A dead link
                // can therefore cost up to three probes of 1500 ms connect plus 1500 ms read each.
                if (checkForGoogleLink()) {
                    AppConstant.IS_INTERNET = true
                    isEnabled = true
                } else if (checkForBaiduLink()) {
                    AppConstant.IS_INTERNET = true
                    isEnabled = true
                } else if (checkForAwsLink()) {
                    AppConstant.IS_INTERNET = true
                    isEnabled = true
                } else {
                    // Failed probes on Wi-Fi are recorded the same way as having no Wi-Fi at all.
                    if (preference != null)
                        preference?.savePreferences(
                            AppConstant.SHARED_KEY_WIFI_LOST,
                            true
                        )
                    AppConstant.IS_INTERNET = false
                    isEnabled = false
                    // The error screen opens only when it is not already flagged as showing and
                    // the last foreground check found the app in front.
                    if (!AppConstant.IS_NETWORK_SCREEN_ON && !isInBackground) {
                        if (context != null)
                            context?.startActivity(
                                Intent(
                                    context,
                                    NetworkErrorActivity::class.java
                                )
                            )
                    }
                }

            } else {
                // Not on Wi-Fi: same offline handling as failed probes.
                if (preference != null)
                    preference?.savePreferences(
                        AppConstant.SHARED_KEY_WIFI_LOST,
                        true
                    )
                AppConstant.IS_INTERNET = false
                isEnabled = false
                if (!AppConstant.IS_NETWORK_SCREEN_ON && !isInBackground) {
                    if (context != null)
                        context?.startActivity(
                            Intent(
                                context,
                                NetworkErrorActivity::class.java
                            )
                        )
                }

            }
            return isEnabled
        }

    }

    /**
     * Starts by assuming the app is in the background. The result becomes false when a process at
     * foreground importance lists this package, or, on older API levels, when the top task's top
     * activity belongs to this package.
     */
    private fun isAppIsInBackground(context: Context?): Boolean {
        var isInBackground = true
        val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (am.runningAppProcesses != null) {
                for (processInfo in am.runningAppProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (activeProcess in processInfo.pkgList) {
                            if (activeProcess == context?.packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            }
        } else {
            // Asks only for the single most recent task and compares the package of its top
            // activity.
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo.packageName == context?.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }

    private fun checkForGoogleLink(): Boolean {


        try {
            // A plain connection with short timeouts and "Connection: close". Only response code
            // 200 counts as success, so a 301 or 204, for example, is treated as unreachable.
            val urlc = URL("http://www.google.com").openConnection() as HttpURLConnection
            urlc.setRequestProperty("User-Agent", "Test")
            urlc.setRequestProperty("Connection", "close")
            urlc.connectTimeout = 1500
            urlc.readTimeout = 1500
            urlc.connect()
            val responseCode = urlc.responseCode
            urlc.disconnect()
            if (responseCode == 200) {
                return true
            }
        } catch (e1: IOException) {
            // Any IOException, timeouts included, makes this probe report false.
            e1.printStackTrace()
        }

        return false
    }

    private fun checkForBaiduLink(): Boolean {


        try {
            // Same probe as the first host, over HTTPS, tried only if the first failed.
            val urlc = URL("https://www.baidu.com").openConnection() as HttpURLConnection
            urlc.setRequestProperty("User-Agent", "Test")
            urlc.setRequestProperty("Connection", "close")
            urlc.connectTimeout = 1500
            urlc.readTimeout = 1500
            urlc.connect()
            val responseCode = urlc.responseCode
            urlc.disconnect()
            if (responseCode == 200) {
                return true
            }
        } catch (e1: IOException) {
            e1.printStackTrace()
        }

        return false
    }

    private fun checkForAwsLink(): Boolean {


        try {
            // Last probe; when it also fails, the caller treats the network as offline.
            val urlc = URL("https://www.amazon.com/").openConnection() as HttpURLConnection
            urlc.setRequestProperty("User-Agent", "Test")
            urlc.setRequestProperty("Connection", "close")
            urlc.connectTimeout = 1500
            urlc.readTimeout = 1500
            urlc.connect()
            val responseCode = urlc.responseCode
            urlc.disconnect()
            if (responseCode == 200) {
                return true
            }
        } catch (e1: IOException) {
            e1.printStackTrace()
        }

        return false
    }
}
