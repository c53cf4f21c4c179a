/*
 * Finds and connects to nearby Bluetooth LE devices that advertise the service UUID in
 * AppConstant.DEVICE_SERVICE_UUID, and publishes the matches to the UI as LiveData. checkForBLE
 * caches the system adapter, and checkBLEState then sends control on depending on which activity
 * is asking. scanBLEDevices clears the shared device list, starts a scan after a short delay and
 * sets a timer that stops it. Either the Lollipop ScanCallback or the legacy LeScanCallback adds
 * each new matching device to that list. initCallbackLollipop or initScanCallbackSupport must run
 * before scanning, because scanLeDevice passes whichever callback field is stored.
 */
package com.ralvelor.vizncompanionapp.viewModel

import android.annotation.TargetApi
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.activities.BleListingActivity
import com.ralvelor.vizncompanionapp.activities.DiscoverActivity
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.valnobex.android.BleEventAdapter.BleEventAdapter

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BLEViewModel : ViewModel() {

    private var bluetoothManager: BluetoothManager? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    var selectedDevice: BluetoothDevice? = null
    private var mDisplayNotifications: DisplayNotifications? = null
    private var mScanCallback: ScanCallback? = null
    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
    private var mLEScanner: BluetoothLeScanner? = null
    private var settings: ScanSettings? = null
    private var filters: MutableList<ScanFilter>? = null
    private var handlerBleRequest: Handler? = null
    var runnableBleRequest: MyRunnableBleRequest? = null
    private var handlerBleConnectRequest: Handler? = null
    var runnableBleConnectRequest: MyRunnableBleConnectRequest? = null

    /**
     * One list instance is kept for the whole scan session, and that same reference is posted to
     * listScanResults, so observers receive the list that later scan callbacks keep adding to.
     */
    private var mBleList: MutableList<BluetoothDevice>? = ArrayList()
    private var listScanResults: MutableLiveData<List<BluetoothDevice>>? = MutableLiveData()

    init {
        mDisplayNotifications = DisplayNotifications()
    }

    /**
     *  For Android 5 and greater We Use Scan call-back for BLE Scanning
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun initCallbackLollipop() {
        // The guard keeps a single callback instance, because stopScan can only end a scan when it
        // is given the same callback object that was passed to startScan.
        if (mScanCallback != null) return
        mScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                // Devices already collected are skipped, so a device that advertises repeatedly is
                // added and posted only once.
                if (!mBleList?.contains(result.device)!!) {
                    val deviceServiceUUID = result.scanRecord!!.serviceUuids
                    Log.e("BLESCAN", deviceServiceUUID.toString())
                    if (deviceServiceUUID != null) {
                        // postValue is used rather than setValue because scan callbacks are not
                        // guaranteed to arrive on the main thread.
                        if (deviceServiceUUID.contains(ParcelUuid.fromString(AppConstant.DEVICE_SERVICE_UUID))) {
                            mBleList?.add(result.device)
                            listScanResults?.postValue(mBleList)
                        }
                    }
                }
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
                Log.e("BLESCAN", "onBatchScanResults")
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                Log.e("BLESCAN", "onScanFailed$errorCode")
            }
        }
    }

    fun initScanCallbackSupport() {
        if (mLeScanCallback != null) return
        // The legacy API delivers the raw advertisement bytes, so the service UUIDs are pulled out
        // by parseUUIDs. Any exception from malformed data is printed and that single
        // advertisement is dropped, leaving the scan running.
        mLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
            try {
                val uuidList = parseUUIDs(scanRecord)
                if (!mBleList?.contains(device)!!) {
                    if (uuidList.contains(UUID.fromString(AppConstant.DEVICE_SERVICE_UUID))) {
                        mBleList?.add(device)
                        listScanResults?.postValue(mBleList)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Walks the advertisement as length/type/data records. The length byte counts the type byte
     * plus the data. Only 16-bit UUID lists (types 0x02, 0x03) and 128-bit UUID lists (types 0x06,
     * 0x07) are collected. Parsing stops at a zero length or when fewer than three bytes remain.
     */
    private fun parseUUIDs(advertisedData: ByteArray): List<UUID> {
        val uuids: MutableList<UUID> = ArrayList()
        var offset = 0
        while (offset < advertisedData.size - 2) {
            var len = advertisedData[offset++].toInt()
            if (len == 0) break
            // len still includes the type byte, so len - 1 data bytes follow. Unknown types skip
            // exactly that many bytes.
            when (advertisedData[offset++].toInt()) {
                0x02, 0x03 -> {
                    // 16-bit UUIDs are stored little-endian, two bytes each.
                    while (len > 1) {
                        // Worked example: the data bytes 0x0D, 0x18 give 0x180D, which is expanded
                        // to 0000180d-0000-1000-8000-00805f9b34fb. For a record of len 5, len goes
                        // 5 to 3 to 1, so two UUIDs are read.
                        var uuid16 = advertisedData[offset++].toInt() and 0xFF
                        uuid16 = uuid16 or ((advertisedData[offset++].toInt() and 0xFF) shl 8)
                        len -= 2
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)))
                    }
                }
                0x06, 0x07 -> {
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try { // Wrap the advertised bits and order them.
                            // The first long read comes from the low-order eight bytes of the
                            // little-endian UUID, and it is passed to the UUID constructor as its
                            // least significant half.
                            val buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN)
                            val mostSignificantBit = buffer.long
                            val leastSignificantBit = buffer.long
                            uuids.add(UUID(leastSignificantBit, mostSignificantBit))
                        } catch (e: IndexOutOfBoundsException) { // Defensive programming.
                        } finally { // Move the offset to read the next uuid.
                            // Running in finally, offset++ plus 15 always advances 16 bytes and
                            // len always drops by 16, so the loop ends even after a failed read.
                            // With len 17, exactly one UUID is read.
                            offset += 15
                            len -= 16
                        }
                    }
                }
                else -> offset += len - 1
            }
        }
        return uuids
    }

    /**
     * Exposes the mutable LiveData as read-only LiveData so that only the scan code can post to
     * it.
     */
    internal fun getAllBleDevices(): LiveData<List<BluetoothDevice>>? {
        return listScanResults
    }

    /**
     * Also caches the manager and adapter that checkBLEState and the scan calls rely on. It
     * returns false when the device has no adapter, and otherwise reports whether the LE feature
     * is present.
     */
    fun checkForBLE(context: Context): Boolean {
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = bluetoothManager?.adapter

        // Checks if Bluetooth is supported on the device.
        return if (mBluetoothAdapter == null) {
            false
        } else {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        }
    }

    /**
     * Expects mBluetoothAdapter to have been set by checkForBLE. With Bluetooth off, any running
     * scan is stopped and an error dialog is shown. With Bluetooth on, the next step is chosen by
     * the type of the calling activity.
     */
    fun checkBLEState(context: Context) {
        if (!mBluetoothAdapter?.isEnabled!!) {
            scanLeDevice(false)
            mDisplayNotifications?.displayErrorDialog(context, context.getString(R.string.bt_require_msg),
                    context.getString(R.string.ok), context.getString(R.string.cancel))
        } else {
            if (context is DiscoverActivity) {
                context.gotoBleListingScreen()
            } else if(context is BleListingActivity){
                scanBLEDevices(context)
            }else if(context is WifiListingActivity){
                context.connectDeviceWithBt()
            }
        }
    }

    fun turnOnBLE() {
        mBluetoothAdapter?.enable()
    }

    /**
     * Clears the selection and the device list, then posts the empty list so observers drop any
     * earlier results before the new scan begins.
     */
    fun scanBLEDevices(context: Context) {
        selectedDevice = null
        mDisplayNotifications?.fetchData(context)
        mBleList?.clear()
        listScanResults?.postValue(mBleList)

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {

            // This runs 2000 ms after the call. On Lollipop and above, the scanner, the
            // service-UUID filter and the low-latency settings are rebuilt here, so startScan in
            // scanLeDevice sees fresh values.
            override fun run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
                    mBluetoothAdapter = bluetoothManager?.adapter
                    mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
                    val filter = ScanFilter.Builder().setServiceUuid(
                            ParcelUuid.fromString(AppConstant.DEVICE_SERVICE_UUID)).build()

                    filters = ArrayList()

                    filters?.add(filter)

                    settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                }
                scanLeDevice(true)
                // Any earlier scan timeout is cancelled first, so only one MyRunnableBleRequest is
                // pending and it ends the scan after BLE_SCAN_PERIOD.
                removeHandlerBleRequest()
                handlerBleRequest = Handler(Looper.getMainLooper())
                runnableBleRequest = MyRunnableBleRequest(context)
                handlerBleRequest?.postDelayed(runnableBleRequest, AppConstant.BLE_SCAN_PERIOD)
            }
        }, 2000)
    }

    /**
     * Chooses the legacy or the Lollipop scan API by SDK level, matching the callback field each
     * API needs. Failures are only printed.
     */
    fun scanLeDevice(enable: Boolean) {
        if (enable) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter?.startLeScan(mLeScanCallback)
                } else {
                    mLEScanner?.startScan(filters, settings, mScanCallback)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter?.stopLeScan(mLeScanCallback)
                } else {
                    mLEScanner?.stopScan(mScanCallback)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Turns the adapter on if it is off. After 1000 ms it asks BleEventAdapter to connect, stops
     * scanning, and schedules MyRunnableBleConnectRequest after DEVICE_SCAN_TIMEOUT.
     */
    fun connectToDevice(context: Context, bluetoothDevice: BluetoothDevice) {
        mDisplayNotifications?.fetchData(context)
        if (!mBluetoothAdapter?.isEnabled!!)
            mBluetoothAdapter?.enable()

        selectedDevice = bluetoothDevice
        Log.e("TAG", "" + selectedDevice?.name)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {

            override fun run() {
                BleEventAdapter.getInstance().connectDevice(context, bluetoothDevice)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (mBluetoothAdapter != null)
                        mBluetoothAdapter?.stopLeScan(mLeScanCallback)
                } else {
                    if (mLEScanner != null) {
                        mLEScanner?.stopScan(mScanCallback)
                    }
                }
                scanLeDevice(false)
                // Cancelling the earlier connect timeout first means a repeated connect request
                // resets the timer instead of stacking a second one.
                removeHandlerBleConnect()
                // Start Handler for device response time out
                handlerBleConnectRequest = Handler(Looper.getMainLooper())
                runnableBleConnectRequest = MyRunnableBleConnectRequest(context)
                handlerBleConnectRequest?.postDelayed(runnableBleConnectRequest, AppConstant.DEVICE_SCAN_TIMEOUT)
            }
        }, 1000)
    }

    /**
     * Cancels the pending scan timeout and clears both references, so a later call schedules a new
     * one. When nothing is scheduled it does nothing.
     */
    fun removeHandlerBleRequest() {
        if (handlerBleRequest != null) {
            handlerBleRequest?.removeCallbacks(runnableBleRequest)
            runnableBleRequest = null
            handlerBleRequest = null
        }
    }

    fun removeHandlerBleConnect() {
        if (handlerBleConnectRequest != null) {
            handlerBleConnectRequest?.removeCallbacks(runnableBleConnectRequest)
            runnableBleConnectRequest = null
            handlerBleConnectRequest = null
        }
    }

    /**
     * Connect timeout: when it fires, it only dismisses the current dialog.
     */
    inner class MyRunnableBleConnectRequest(context: Context) : Runnable {
        var context: Context? = context

        override fun run() {
            mDisplayNotifications?.dismissDialog()
        }
    }

    /**
     * Scan timeout: dismisses the dialog and stops the scan. If no matching device was found, it
     * shows an empty-list error offering try-again and cancel. When context is null, null strings
     * are passed instead.
     */
    inner class MyRunnableBleRequest(context: Context) : Runnable {
        var context: Context? = context

        override fun run() {
            mDisplayNotifications?.dismissDialog()
            scanLeDevice(false)
            if (mBleList?.isEmpty()!!) {
                Log.e("TAG", "List empty")
                mDisplayNotifications?.displayErrorDialog(context,
                        if (context != null) context!!.getString(R.string.ble_list_empty_msg) else null,
                        if (context != null) context!!.getString(R.string.try_again) else null,
                        if (context != null) context!!.getString(R.string.cancel) else null)
            }
        }
    }

    /**
     * Fills the ssid into the wifi_setting_msg string and shows it with settings and cancel
     * choices.
     */
    fun displayWifiDialog(context: Context, ssid:String){
        mDisplayNotifications?.displayErrorDialog(context, context.getString(R.string.wifi_setting_msg, ssid),
                context.getString(R.string.settings), context.getString(R.string.cancel))
    }
}
