package com.ralvelor.vizncompanionapp.interfaces

import android.net.wifi.ScanResult

/**
 * Receives each batch of Wi-Fi scan results from WifiHelper.
 */
interface SearchCallBack {
    fun onNetworkDiscovered(scanResults: List<ScanResult>)
}
