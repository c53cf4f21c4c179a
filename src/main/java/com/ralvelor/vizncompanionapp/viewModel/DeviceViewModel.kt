/*
 * Collects device reports that arrive over UDP into a list published as LiveData, and drives the
 * dialogs and timeouts for scanning, linking, Wi-Fi setup and confirmation. loadDevices starts a
 * UdpRecieveProtocol whose callback hands each Device to updateDeviceDetails on the main thread.
 * That method updates the linking flag and response timer, then adds or merges the device and
 * cancels the pending wait timers. Outgoing actions go through DeviceManagement and arm
 * main-looper Handler timers whose runnables show error or empty-list dialogs unless a device
 * report cancels them first. Each timer is a Handler/runnable pair held in fields and cleared
 * together by its remove method.
 */
package com.ralvelor.vizncompanionapp.viewModel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Log

import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity
import com.ralvelor.vizncompanionapp.interfaces.DeviceList
import com.ralvelor.vizncompanionapp.model.Device
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.DeviceManagement
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper
import com.ralvelor.vizncompanionapp.utility.UdpRecieveProtocol

import org.json.JSONObject

class DeviceViewModel : ViewModel() {

    /**
     * Every update posts the same mDeviceList object, not a copy, so observers see the list as it
     * is when they read it.
     */
    private val mAllDevices = MutableLiveData<List<Device>>()
    internal val allDevices: LiveData<List<Device>>?
        get() {
            return mAllDevices
        }

    /**
     * Cleared at the start of sendBroadcast, sendMsgToWiFiConnectedDevice and sendWiFiCredentials;
     * MyRunnableSend reads it to decide whether to dismiss the progress dialog.
     */
    private var mDeviceList: MutableList<Device>? = ArrayList()


    /**
     * Target for sendAuthCode, getBoardIpAddress and sendConfirmationRequest; only setIPAddress
     * changes it, and the two Wi-Fi send methods use their own parameter of the same name instead.
     */
    private var mAddress: String = ""
    private var mDeviceManager: DeviceManagement = DeviceManagement()
    private var mDisplayNotifications: DisplayNotifications = DisplayNotifications()

    var preference: PreferencesHelper? = null
    /**
     * True from sendBroadcast until MyRunnableSend runs after DEVICE_BROADCAST_TIMEOUT; while
     * true, incoming devices leave the progress dialog open.
     */
    var isBroadcastRunning = false

    private var udpReceiveProtocol: UdpRecieveProtocol? = null

    fun loadDevices(context: Context) {
        // Each call stores a new receiver on UDP_PORT in udpReceiveProtocol; the callback runs on
        // the receiver's thread.
        udpReceiveProtocol = UdpRecieveProtocol(AppConstant.UDP_PORT, object : DeviceList {
            override fun addDevice(device: Device) {
                Log.d("CMLTD", device.mDeviceAddress)
                // The list and the timers are only touched on the main thread.
                Handler(Looper.getMainLooper()).post { updateDeviceDetails(device, context) }
            }

        })
        udpReceiveProtocol?.start()
    }

    /**
     * Status is checked first so the linking flag and response timer reflect this report before
     * the list changes. A new device is appended; a known one is replaced at its index by the
     * merge result. Either way any report counts as a reply, so the scan, confirmation-request and
     * Wi-Fi timers are all cancelled.
     */
    fun updateDeviceDetails(device: Device, context: Context) {
        checkDeviceStatus(device, context)
        val mExist = mDeviceManager.checkDeviceInList(mDeviceList, device)
        if (!mExist) {

            mDeviceList?.add(device)
            // postValue delivers on the main thread later; several posts before delivery reach
            // observers only as the latest value.
            mAllDevices.postValue(mDeviceList)

            if (!isBroadcastRunning) {
                mDisplayNotifications.dismissDialog()
            }
            removeHandler()
            removeHandlerRequest()
            removeHandlerWiFiRequest()
        } else {
            // The `!!` on the merge result throws if mergeDeviceValueInList returns null.
            val index = mDeviceManager.getDeviceIndexInList(mDeviceList, device)
            val newDevice = mDeviceManager.mergeDeviceValueInList(mDeviceList?.get(index), device)
            mDeviceList?.set(index, newDevice!!)
            mAllDevices.postValue(mDeviceList)

            if (!isBroadcastRunning) {
                mDisplayNotifications.dismissDialog()
            }

            removeHandler()
            removeHandlerRequest()
            removeHandlerWiFiRequest()
        }
    }

    fun displayLinkingProcessDialog(context: Context) {
        mDisplayNotifications.displayLinkingProcessDialog(context, context.getString(R.string.linking_process))
    }


    fun displayBatterySaverDialog(context: Context) {
        mDisplayNotifications.displayBatterySaverDialog(context)
    }

    var responseRunnable: MyResponseRunnable? = null


    /**
     * An empty status leaves all timers alone and sets the linking flag to false. Any other status
     * cancels the scan timer; COMPLETE or ERROR stops the response timer, while any other status
     * restarts DEVICE_RESPONSE_TIMEOUT, so each intermediate step gives the device a full new
     * window. Example: sendAuthCode's DEVICE_SEND_AUTH_TO_PRODUCT starts the timer and sets the
     * flag true; a later COMPLETE cancels it and sets it false.
     */
    fun checkDeviceStatus(device: Device, context: Context) {
        preference = PreferencesHelper(context)

        if (device.mDeviceStatus != "") {
            removeHandler()
            if (device.mDeviceStatus == AppConstant.DEVICE_STATUS_CONNECTION_COMPLETE || device.mDeviceStatus == AppConstant.DEVICE_STATUS_CONNECTION_ERROR) {
                removeResponseHandler()
            } else if (handlerResponse == null) {
                handlerResponse = Handler(Looper.getMainLooper())
                responseRunnable = MyResponseRunnable(context)
                handlerResponse!!.postDelayed(responseRunnable, AppConstant.DEVICE_RESPONSE_TIMEOUT)
            } else {
                removeResponseHandler()
                handlerResponse = Handler(Looper.getMainLooper())
                responseRunnable = MyResponseRunnable(context)
                handlerResponse!!.postDelayed(responseRunnable, AppConstant.DEVICE_RESPONSE_TIMEOUT)
            }

        }
        if (device.mDeviceStatus == AppConstant.DEVICE_STATUS_CONNECTION_COMPLETE || device.mDeviceStatus == AppConstant.DEVICE_STATUS_CONNECTION_ERROR || device.mDeviceStatus == "")
            preference!!.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
        else
            preference!!.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, true)
    }

    /**
     * socket reset
     */

    fun stopSocket() {
        // Closes the receiver's socket, which frees UDP_PORT, and drops the reference so a later
        // loadDevices starts with a new UdpRecieveProtocol.
        mDisplayNotifications.dismissDialog()
        // Only the scan timer is cleared here; response, send, request and Wi-Fi timers keep
        // running. Three of the timeout runnables call this, so a timeout ends reception until
        // loadDevices runs again.
        removeHandler()
        if (udpReceiveProtocol != null) {
            udpReceiveProtocol!!.setRunning(false)
            udpReceiveProtocol = null
        }
    }

    /**
     * handler reset for linking process
     */

    private var handlerResponse: Handler? = null

    /**
     * Removes the pending callback and nulls both fields so the next arm builds a fresh pair;
     * calling it with nothing armed does nothing. The other remove methods below follow the same
     * pattern.
     */
    fun removeResponseHandler() {
        if (handlerResponse != null) {
            handlerResponse!!.removeCallbacks(responseRunnable)
            responseRunnable = null
            handlerResponse = null
        }
    }

    /**
     * handler reset for scan timeout
     */

    var runnable: MyRunnable? = null
    private var handler: Handler? = null

    /**
     * Scan-timeout timer armed by sendBroadcast; cancelled by any device report, any non-empty
     * status, or stopSocket.
     */
    fun removeHandler() {
        if (handler != null) {
            handler!!.removeCallbacks(runnable)
            runnable = null
            handler = null
        }
    }

    /**
     * handler reset for dismiss dialog send
     */

    var runnableSend: MyRunnableSend? = null
    private var handlerSend: Handler? = null

    /**
     * Broadcast-window timer; only sendBroadcast clears it, just before arming it again.
     */
    fun removeHandlerSend() {
        if (handlerSend != null) {
            handlerSend!!.removeCallbacks(runnableSend)
            runnableSend = null
            handlerSend = null
        }
    }

    /**
     * handler reset for request
     */

    var runnableRequest: MyRunnableRequest? = null
    private var handlerRequest: Handler? = null

    /**
     * Confirmation timer armed in sendConfirmationRequest's delayed block; any device report
     * cancels it.
     */
    fun removeHandlerRequest() {
        if (handlerRequest != null) {
            handlerRequest!!.removeCallbacks(runnableRequest)
            runnableRequest = null
            handlerRequest = null
        }
    }

    /**
     * handler reset for  wifi validate
     */

    private var handlerWiFiRequest: Handler? = null
    var runnableWiFiRequest: MyRunnableWiFiRequest? = null

    /**
     * Timer armed by sendMsgToWiFiConnectedDevice; any device report cancels it.
     */
    fun removeHandlerWiFiRequest() {
        if (handlerWiFiRequest != null) {
            handlerWiFiRequest!!.removeCallbacks(runnableWiFiRequest)
            runnableWiFiRequest = null
            handlerWiFiRequest = null
        }
    }

    fun setIPAddress(address: String) {
        mAddress = address
    }


    /**
     * Empties the list and posts it, shows progress, resets the linking flag and opens the
     * broadcast window before sending. Then two timers start: MyRunnable shows the empty-list
     * dialog after DEVICE_SCAN_TIMEOUT unless a device arrives first, and MyRunnableSend closes
     * the window after DEVICE_BROADCAST_TIMEOUT.
     */
    fun sendBroadcast(context: Context) {
        Log.d("CMLTD", "broadcast")
        preference = PreferencesHelper(context)
        mDeviceList?.clear()
        mAllDevices.postValue(mDeviceList)
        mDisplayNotifications.fetchData(context)
        preference!!.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
        isBroadcastRunning = true
        mDeviceManager.sendBroadcast(context)
        removeHandler()
        handler = Handler(Looper.getMainLooper())
        runnable = MyRunnable(context)
        handler!!.postDelayed(runnable, AppConstant.DEVICE_SCAN_TIMEOUT)
        removeHandlerSend()
        handlerSend = Handler(Looper.getMainLooper())
        runnableSend = MyRunnableSend(context)
        handlerSend!!.postDelayed(runnableSend, AppConstant.DEVICE_BROADCAST_TIMEOUT)
    }


    /**
     * After sending, a Device built from mAddress and DEVICE_SEND_AUTH_TO_PRODUCT, with its other
     * fields empty, goes through updateDeviceDetails. That arms the response timeout and adds or
     * merges the entry as if the device had reported that status.
     */
    fun sendAuthCode(authorizationCode: String, redirectUri: String, clientId: String, context: Context) {
        preference = PreferencesHelper(context)
        var msgData = JSONObject()
        msgData.put(AppConstant.DEVICE_AUTH_CODE, authorizationCode)
        msgData.put(AppConstant.DEVICE_REDIRECT_URL, redirectUri)
        msgData.put(AppConstant.DEVICE_CLIENT_ID, clientId)
        preference!!.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, true)
        mDeviceManager.sendAuthCode(msgData, mAddress)
        updateDeviceDetails(Device("", "", "", "", mAddress, AppConstant.DEVICE_SEND_AUTH_TO_PRODUCT, ""), context)
    }

    /**
     * Sends fixed values through the auth-code path to mAddress with no timer or preference
     * change; context is unused.
     */
    fun getBoardIpAddress(context: Context) {
        var msgData = JSONObject()
        msgData.put(AppConstant.DEVICE_AUTH_CODE, 2)
        msgData.put(AppConstant.DEVICE_REDIRECT_URL, "tralala")
        msgData.put(AppConstant.DEVICE_CLIENT_ID, "rosa")
        mDeviceManager.sendAuthCode(msgData, mAddress)
    }

    /**
     * The mAddress parameter shadows the field, so the message goes to the passed address and the
     * field is unchanged. Unless a device report cancels it, MyRunnableWiFiRequest fires after
     * DEVICE_RESPONSE_TIMEOUT.
     */
    fun sendMsgToWiFiConnectedDevice(context: Context, mAddress: String) {
        preference = PreferencesHelper(context)
        mDeviceList?.clear()
        mAllDevices.postValue(mDeviceList)
        val msgData = JSONObject()
        mDisplayNotifications.fetchData(context)
        msgData.put("State", AppConstant.BROADCAST_MSG)
        msgData.put("Mode", "AP Mode")
        preference!!.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
        mDeviceManager.sendMsgToWiFiDevice(msgData, mAddress)
        removeHandlerWiFiRequest()
        handlerWiFiRequest = Handler(Looper.getMainLooper())
        runnableWiFiRequest = MyRunnableWiFiRequest(context)
        handlerWiFiRequest!!.postDelayed(runnableWiFiRequest, AppConstant.DEVICE_RESPONSE_TIMEOUT)

    }


    fun stopTimer() {
        mDeviceManager.stopTimer()
    }

    /**
     * No cancellable timer is kept: after DEVICE_SEND_CRED_TIMEOUT the dialog is always dismissed.
     * Only when context is a WifiListingActivity is a follow-up shown: the update message for type
     * "update_mode", otherwise a settings prompt naming ssid.
     */
    fun sendWiFiCredentials(context: Context, mAddress: String, ssid: String, password: String, type: String) {
        preference = PreferencesHelper(context)

        mDisplayNotifications.fetchData(context)
        mDeviceList?.clear()
        mAllDevices.postValue(mDeviceList)
        val msgData = JSONObject()
        msgData.put("SSID", ssid)
        msgData.put("Password", password)
        preference!!.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
        mDeviceManager.sendCredToWiFiDevice(msgData, mAddress)
        Handler(Looper.getMainLooper()).postDelayed({
            mDisplayNotifications.dismissDialog()
            if (context is WifiListingActivity) {
                if (type == "update_mode") {
                    mDisplayNotifications.displayLinkingProcessDialog(context, context.getString(R.string.cred_update_msg))
                } else {
                    mDisplayNotifications.displayErrorDialog(context, context.getString(R.string.wifi_setting_msg, ssid), context.getString(R.string.settings), context.getString(R.string.cancel))
                }
            }
        }, AppConstant.DEVICE_SEND_CRED_TIMEOUT)
    }


    /**
     * returns the gateway address when field is "ipAddress", otherwise the SSID
     */
    fun getIpAddOfWiFi(context: Context, field: String): String {
        var ipAddress: String
        try {
            val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiMgr.dhcpInfo
            val ip = wifiInfo.gateway
            val ssid: String = wifiMgr.connectionInfo.ssid
            ipAddress = Formatter.formatIpAddress(ip)
            Log.e("TAG", "" + ipAddress)
            if (field == "ipAddress") {
                return ipAddress
            } else
                return ssid
        } catch (e: Exception) {
            if (field == "ipAddress") {
                ipAddress = "0.0.0.0"
            } else
                ipAddress = ""
        }
        return ipAddress

    }

    /**
     * Reports only the Wi-Fi network's state, not whether any other network is up.
     */
    fun checkWiFiConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return mWifi.isConnected
    }


    /**
     * If some device is in DEVICE_STATE_CONFIRM_RESPONSE, the entry at the index
     * getConfirmDeviceIndexInList returns gets its state updated and the list is posted before
     * anything is sent.
     */
    fun sendConfirmationRequest(context: Context) {
        mDisplayNotifications.fetchData(context)
        val checkDeviceState = mDeviceManager.checkDeviceState(mDeviceList, AppConstant.DEVICE_STATE_CONFIRM_RESPONSE)
        if (checkDeviceState) {
            val index = mDeviceManager.getConfirmDeviceIndexInList(mDeviceList, AppConstant.DEVICE_STATE_CONFIRM_RESPONSE)
            val newDevice = mDeviceManager.updateStateValueInList(mDeviceList?.get(index)!!)
            mDeviceList?.set(index, newDevice!!)
            mAllDevices.postValue(mDeviceList)

        }
        // Posted on an anonymous Handler after 500 ms, so no remove method can cancel this send;
        // it arms the confirmation timer only once it runs.
        Handler(Looper.getMainLooper()).postDelayed({
            preference = PreferencesHelper(context)
            val msgData = JSONObject()
            msgData.put("State", AppConstant.DEVICE_CONFIRM_REQUEST_MSG)
            preference!!.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
            mDeviceManager.sendConfirmCode(msgData, mAddress)
            removeHandlerRequest()
            handlerRequest = Handler(Looper.getMainLooper())
            runnableRequest = MyRunnableRequest(context)
            handlerRequest!!.postDelayed(runnableRequest, AppConstant.DEVICE_RESPONSE_TIMEOUT)
        }, 500)

    }

    /**
     * runnable for linking response timeout
     */

    inner class MyResponseRunnable(context: Context) : Runnable {
        /**
         * Fires when no COMPLETE, ERROR or newer status arrives within DEVICE_RESPONSE_TIMEOUT;
         * stops reception and shows the linking-timeout error.
         */
        var context: Context? = context
        override fun run() {
            stopSocket()
            mDisplayNotifications.displayErrorDialog(context, context?.getString(R.string.linking_timeout), context?.getString(R.string.try_again), context?.getString(R.string.cancel))
        }
    }

    /**
     * runnable for scan timeout, shows the empty list dialog
     */


    inner class MyRunnable(context: Context) : Runnable {
        /**
         * Fires when no device reports within DEVICE_SCAN_TIMEOUT after a broadcast; replaces the
         * progress dialog with the empty-list dialog.
         */
        var context: Context? = context
        override fun run() {
            stopSocket()
            mDisplayNotifications.dismissDialog()
            mDisplayNotifications.emptyDataDialog(context, context?.getString(R.string.empty_list), context?.getString(R.string.try_again), context?.getString(R.string.cancel))
        }
    }

    /**
     * runnable for dismiss dialog
     */


    inner class MyRunnableSend(context: Context) : Runnable {
        /**
         * Ends the broadcast window; with an empty list the progress dialog stays until a device
         * arrives or MyRunnable's empty-list dialog replaces it.
         */
        var context: Context? = context
        override fun run() {
            isBroadcastRunning = false
            if (mDeviceList?.isNotEmpty()!!) {
                mDisplayNotifications.dismissDialog()
            }
        }
    }

    /**
     * runnable for dismiss dialog request
     */


    inner class MyRunnableRequest(context: Context) : Runnable {
        /**
         * Unlike the other timeout runnables, this one leaves the socket open; it only swaps the
         * progress dialog for the confirmation-failure error.
         */
        var context: Context? = context
        override fun run() {
            mDisplayNotifications.dismissDialog()
            mDisplayNotifications.displayErrorDialog(context, context?.getString(R.string.confirm_request_fail_msg), context?.getString(R.string.try_again), context?.getString(R.string.cancel))
        }
    }

    /**
     * runnable for wifi device request timeout
     */


    inner class MyRunnableWiFiRequest(context: Context) : Runnable {
        /**
         * Stops reception and shows the Wi-Fi device message when no report follows the message
         * sent in sendMsgToWiFiConnectedDevice.
         */
        var context: Context? = context
        override fun run() {
            stopSocket()
            mDisplayNotifications.dismissDialog()
            mDisplayNotifications.displayLinkingProcessDialog(context!!, context?.getString(R.string.wifi_device_msg)!!)
        }
    }


}
