/*
 * Runs Wi-Fi scans for a caller: startSearching registers a receiver for the system's scan-results
 * broadcast and requests a scan, and every broadcast hands WifiManager's current results to the
 * SearchCallBack. In continuous mode each broadcast requests the next scan, so results keep
 * arriving until stopSearching unregisters the receiver.
 */
package com.ralvelor.vizncompanionapp.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import com.ralvelor.vizncompanionapp.interfaces.SearchCallBack

/**
 * Scans for Wi-Fi networks and hands each batch of results to the SearchCallBack. With
 * continuous true it scans again after each batch until stopSearching.
 */
class WifiHelper(context: Context, private val continuous: Boolean) {

    private val mContext: Context = context.applicationContext
    private val mWifiManager = mContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var mSearchCallBack: SearchCallBack? = null

    var isSearching = false
        private set

    private val mScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Without a callback set, the batch is dropped, but the rescan below still happens.
            mSearchCallBack?.onNetworkDiscovered(mWifiManager.scanResults)
            if (continuous && isSearching) {
                mWifiManager.startScan()
            }
        }
    }

    fun setSearchCallBack(searchCallBack: SearchCallBack) {
        mSearchCallBack = searchCallBack
    }

    fun startSearching() {
        // The guard registers the receiver only once; calling again while searching just requests
        // another scan.
        if (!isSearching) {
            mContext.registerReceiver(mScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            isSearching = true
        }
        mWifiManager.startScan()
    }

    fun stopSearching() {
        if (isSearching) {
            mContext.unregisterReceiver(mScanReceiver)
            isSearching = false
        }
    }
}
