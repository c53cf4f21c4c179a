/*
 * Keeps a deduplicated list of nearby Wi-Fi networks for a network-picking screen and checks
 * whether the device is already joined to the network the user picked. startScan builds one
 * WifiHelper, registers this object as its search callback, then clears the stored results and
 * starts searching. Each onNetworkDiscovered call dismisses the notification dialog, appends
 * unseen SSIDs and publishes the list through the LiveData that getAllWifis returns. stopScan
 * releases the helper, so a later startScan builds a new one.
 */
package com.ralvelor.vizncompanionapp.viewModel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity
import com.ralvelor.vizncompanionapp.interfaces.SearchCallBack
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.utility.WifiHelper

class WiFiViewModel : ViewModel(), SearchCallBack {

    private var mWifiHelper: WifiHelper? = null
    private val mDisplayNotifications = DisplayNotifications()
    private val listScanResults = MutableLiveData<List<ScanResult>>()
    private val mWifiList = mutableListOf<ScanResult>()
    /**
     * SSIDs already accepted since the last scan began, so repeated callbacks add no duplicate
     * entries.
     */
    private val temp_ssid = mutableListOf<String>()

    override fun onNetworkDiscovered(scanResults: List<ScanResult>) {
        mDisplayNotifications.dismissDialog()
        // Keep only named networks, one entry per SSID
        scanResults.forEach { mScanResult ->
            if (mScanResult.SSID != "" && !temp_ssid.contains(mScanResult.SSID)) {
                temp_ssid.add(mScanResult.SSID)
                mWifiList.add(mScanResult)
            }
        }
        // The list keeps growing across callbacks until the next makeWiFiScan clears it.
        listScanResults.postValue(mWifiList)

    }

    internal fun getAllWifis(): LiveData<List<ScanResult>>? {

        return listScanResults
    }


    fun startScan(context: Context) {
        // The helper and its callback are set up once and reused by later scans until stopScan
        // releases it.
        if (mWifiHelper == null) {
            mWifiHelper = WifiHelper(context, true)
            mWifiHelper?.setSearchCallBack(this)
        }
        makeWiFiScan(context)
    }

    private fun makeWiFiScan(context: Context) {
        mWifiList.clear()
        temp_ssid.clear()
        // Posting the emptied list clears the displayed networks before new results arrive.
        listScanResults.postValue(mWifiList)
        mWifiHelper?.startSearching()
        mDisplayNotifications.fetchData(context)
    }


    fun checkWiFiConnection(context: Context, ssid: String) {

        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The non-null assertion throws if the system returns no Wi-Fi network info.
        val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!

        if (mWifi.isConnected) {
            val wifiInfo = wifiMgr.connectionInfo
            // The system reports the SSID wrapped in quotes
            val name = wifiInfo.ssid.replace("\"", "")

            // A match means the chosen network is already connected, so the app moves on to
            // linking. Any other state asks the user to go to settings.
            if (ssid == name) {
                (context as? WifiListingActivity)?.gotoDeviceListingScreen()
            } else {
                mDisplayNotifications.displayErrorDialog(context,
                        context.getString(R.string.wifi_setting_msg,ssid),
                        context.getString(R.string.settings), context.getString(R.string.cancel))
            }
        } else {
            mDisplayNotifications.displayErrorDialog(context,
                    context.getString(R.string.wifi_setting_msg,ssid),
                    context.getString(R.string.settings), context.getString(R.string.cancel))
        }

    }


    fun stopScan() {
        // Only a helper that is still searching is stopped and released; an idle helper is kept
        // for reuse.
        if (mWifiHelper != null && mWifiHelper!!.isSearching) {
            mWifiHelper?.stopSearching()
            mWifiHelper = null
        }
    }


}
