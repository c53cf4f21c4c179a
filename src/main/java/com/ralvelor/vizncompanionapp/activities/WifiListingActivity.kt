/*
 * Lists nearby Wi-Fi networks and sends the chosen network's SSID and password to a device. In
 * "ap_mode" or "update_mode" the credentials go through DeviceViewModel to an IP address; any
 * other mode sends them over Bluetooth LE. onCreate reads the mode, IP and optional Bluetooth
 * device from the intent and binds WiFiViewModel's scan results to the adapter, while onStart
 * requires location permission and GPS before scanning. In BLE mode the credentials are staged in
 * a JSON object, and Otto bus events then drive the flow: the connection event stores the GATT,
 * service discovery schedules the write, and the write callback ends it. The isCreate and
 * isGoToSettings flags are shared by onStart, onStop and onActivityResult, and they decide whether
 * a restart begins a new scan.
 */
package com.ralvelor.vizncompanionapp.activities

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.adapters.WifiListAdapter
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper
import com.ralvelor.vizncompanionapp.viewModel.BLEViewModel
import com.ralvelor.vizncompanionapp.viewModel.DeviceViewModel
import com.ralvelor.vizncompanionapp.viewModel.WiFiViewModel
import com.squareup.otto.Subscribe
import com.valnobex.android.BleEventAdapter.BleEventBus
import com.valnobex.android.BleEventAdapter.events.CharacteristicWriteEvent
import com.valnobex.android.BleEventAdapter.events.GattConnectionStateChangedEvent
import com.valnobex.android.BleEventAdapter.events.ServiceDiscoveredEvent
import java.util.UUID
import kotlinx.android.synthetic.main.activity_wifi_listing.*
import org.json.JSONObject

class WifiListingActivity : AppCompatActivity() {
    private var mWiFiViewModel: WiFiViewModel? = null
    private var mDeviceViewModel: DeviceViewModel? = null
    private var mBLEViewModel: BLEViewModel? = null
    var adapter: WifiListAdapter? = null
    /**
     * Request code checked in onRequestPermissionsResult; the settings screens use 111 for
     * location and 100 for Wi-Fi.
     */
    private val REQUEST_LOCATION = 1
    private var mDisplayNotifications: DisplayNotifications = DisplayNotifications()
    /**
     * Coarse location comes first here, so grantResults[0] in onRequestPermissionsResult is the
     * coarse result.
     */
    private val PERMISSIONS_LOCATION = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * Target IP for the socket modes; the BLE paths pass an empty string in its place.
     */
    var ipAddress: String? = null
    /**
     * Mode taken from the "action" extra. "ap_mode" and "update_mode" use the socket path, and any
     * other value, including null, takes the BLE path in sendCredToDevice.
     */
    var type: String? = null
    var isCreate = false
    var isGoToSettings = false
    /**
     * SSID of the last tapped network, reused by checkWiFiConnection after the Wi-Fi settings
     * screen and by the success dialog.
     */
    var ssid: String = ""
    /**
     * One instance is reused, and put overwrites the SSID and Password keys, so the latest tap's
     * values are the ones written to the device.
     */
    var json: JSONObject = JSONObject()
    /**
     * Runs the delayed BLE connect and write tasks on the main thread; onDestroy clears all of
     * them.
     */
    private val handler = android.os.Handler(Looper.getMainLooper())
    var preference: PreferencesHelper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_listing)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        preference = PreferencesHelper(this)
        ipAddress = intent.getStringExtra("ipAddress")
        type = intent.getStringExtra("action")
        // Only "ble_mode" reads a device, so in other modes bluetoothDevice stays null and connect
        // calls do nothing.
        if (type == "ble_mode") {
            bluetoothDevice = intent.extras.getParcelable("device")
            Log.e("TAG device", "" + bluetoothDevice?.name)
        }
        // Lets the first statusCheck after this creation start a scan.
        isCreate = true
        adapter = WifiListAdapter(this)
        rvWifiList.adapter = adapter
        rvWifiList.layoutManager = LinearLayoutManager(this)
        mWiFiViewModel = ViewModelProviders.of(this).get(WiFiViewModel::class.java)
        mDeviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        mBLEViewModel = ViewModelProviders.of(this).get(BLEViewModel::class.java)
        // The observer is tied to this activity's lifecycle, and each emitted list replaces the
        // adapter's contents.
        mWiFiViewModel?.getAllWifis()?.observe(this, Observer { listScanResults ->
            adapter?.setDevices(listScanResults)
        })
        // Must run after the adapter is created, because the listener is set on it.
        onClickListener()
    }

    override fun onStart() {
        super.onStart()
        // Both permissions must be granted to skip straight to the GPS check.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // An empty saved value means "never ask again" has not been recorded (201 stores
            // "check"), so the system prompt can still be shown; otherwise the dialog points the
            // user to app settings.
            if(preference?.loadSavedStringPreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION) == ""){
                setupLocationPermission()
            }else{
                mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permissions_not_granted),
                        getString(R.string.settings), getString(R.string.cancel))
            }
        }else{
            statusCheck()
        }
    }

    /**
     * Opens device listing in "broadcast" mode with a slide animation and finishes this screen so
     * Back does not return to it.
     */
    fun gotoDeviceListingScreen() {
        intent = Intent(this, DeviceListingActivity::class.java)
                .putExtra("action", "broadcast")
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    private fun onClickListener() {
        adapter?.setOnItemClickListener(object : WifiListAdapter.MyClickListener{
            override fun onItemClick(position: Int, v: View, mDeviceList: List<ScanResult>?) {
                // Stored for later use after the Wi-Fi settings screen; a null list or SSID
                // throws.
                ssid = mDeviceList?.get(position)?.SSID ?: throw NullPointerException()
                if(type == "ap_mode" || type == "update_mode"){
                    // Any capabilities string containing "WPA" (which includes every "WPA2" one),
                    // "WEP" or "SAE" (WPA3) asks for a password. All others are sent at once with
                    // an empty password.
                    if((mDeviceList?.get(position)?.capabilities?.contains("WPA2") ?: throw NullPointerException())
                            || (mDeviceList?.get(position)?.capabilities?.contains("WPA") ?: throw NullPointerException())
                            || (mDeviceList?.get(position)?.capabilities?.contains(Regex("WEP|SAE")) ?: throw NullPointerException())) {
                        // Secured network: the dialog receives the SSID, the target IP, the kind
                        // "wifi" and the current mode.
                        mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, mDeviceList?.get(position)?.SSID!!, ipAddress ?: throw NullPointerException(), "wifi", type)
                    } else {
                        // Open network: sent at once with an empty password.
                        sendCredToDevice(this@WifiListingActivity, ipAddress ?: throw NullPointerException(), mDeviceList?.get(position)?.SSID!!, "", type)
                    }
                }else{
                    // Same security test as above, but in BLE mode the IP is passed as an empty
                    // string because that path does not use it.
                    if((mDeviceList?.get(position)?.capabilities?.contains("WPA2") ?: throw NullPointerException()) ||
                            (mDeviceList?.get(position)?.capabilities?.contains("WPA") ?: throw NullPointerException()) ||
                            (mDeviceList?.get(position)?.capabilities?.contains(Regex("WEP|SAE")) ?: throw NullPointerException())){
                        mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, mDeviceList?.get(position)?.SSID!!, "", "wifi", type)
                    }else{
                        sendCredToDevice(this@WifiListingActivity, "", mDeviceList?.get(position)?.SSID!!, "", type)
                    }
                }
            }
        })
    }

    /**
     * Routes by mode. Socket modes hand everything to DeviceViewModel, while BLE only stages the
     * values here; the bytes are written later in onServiceDiscoveredEvent, once a GATT connection
     * exists.
     */
    fun sendCredToDevice(context: Context, ipAddress: String, ssid: String, password: String, type: String?){
        if(type == "ap_mode" || type == "update_mode")
            mDeviceViewModel?.sendWiFiCredentials(context, ipAddress, ssid, password, type)
        else {
            json.put("SSID", ssid)
            json.put("Password", password)
            // A null BLEViewModel throws; a false result only shows a toast.
            if (mBLEViewModel?.checkForBLE(this) ?: throw NullPointerException()) {
                mBLEViewModel?.checkBLEState(this)
            } else {
                Toast.makeText(this, getString(R.string.bluetooth_not_support_msg), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * bluetoothDevice is set only in "ble_mode". bluetoothGatt is set by the connected event and
     * used for the characteristic write.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Does nothing when no device came with the intent.
     */
    fun connectDeviceWithBt(){
        if(bluetoothDevice != null)
            mBLEViewModel?.connectToDevice(this, bluetoothDevice!!)

    }

    /**
     * Shows the progress dialog, then dismisses it and connects 1000 ms later on the main handler.
     */
    fun turnOnBLERequest(){
        mBLEViewModel?.turnOnBLE()
        mDisplayNotifications?.fetchData(this)
        handler.postDelayed({
            mDisplayNotifications?.dismissDialog()
            if(bluetoothDevice != null)
                mBLEViewModel?.connectToDevice(this, bluetoothDevice!!)

        }, 1000)
    }

    /**
     * Rechecks both permissions: if granted it goes straight to the GPS check, otherwise it asks
     * the system.
     */
    private fun setupLocationPermission(){
            if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                statusCheck()
            }else{
                requestLocationPermissions()
            }
    }

    fun requestLocationPermissions(){
        ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION,
                REQUEST_LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Other request codes go to the superclass.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant resets the stored flag to empty so that later denials start from a
                    // clean state.
                    preference?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "")
                    // All required permissions have been granted,
                    statusCheck()
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // A rationale means the user denied without choosing "never ask again", so an
                    // explanation dialog is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permission_location_access),
                                getString(R.string.ok), getString(R.string.cancel))
                    }else{
                        // No rationale after a denial is treated as "never ask again"; storing
                        // "check" makes onStart show the settings dialog instead of prompting.
                        preference?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "check")
                        mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permissions_not_granted),
                                getString(R.string.settings), getString(R.string.cancel))
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Setting isGoToSettings keeps isCreate through the onStop caused by leaving, so the scan can
     * restart on return.
     */
    fun goToSettings(){
        isGoToSettings = true
        val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
        myAppSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(myAppSettings)
    }

    /**
     * With GPS off, only a dialog is shown and no scan starts. Otherwise the bus subscription is
     * opened and a scan may begin.
     */
    private fun statusCheck() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
            mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permission_gps_access),
                    getString(R.string.ok), getString(R.string.cancel))
        }else {
            try {
                // Pairs with the unregister in onStop, so BLE events reach this screen only while
                // it is started.
                BleEventBus.getInstance().register(this)
            } catch (e: IllegalArgumentException) {
                // already registered don't bother.
            }

            // isCreate is true after onCreate and after returning from location settings. onStop
            // clears it unless the app-settings or location-settings screen was opened, so a plain
            // stop and restart does not start a new scan.
            if(isCreate)
                mWiFiViewModel?.startScan(this)
        }
    }

    fun turnOnGpsRequest(){
        // Keeps isCreate across the onStop this launch causes: onStart runs before onActivityResult.
        isGoToSettings = true
        // Result code 111 is handled in onActivityResult.
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 111)
    }

    fun turnOnWifiRequest(){
        // On return, code 100 rechecks the connection against the last tapped SSID.
        startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 100)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            100 -> {
                mWiFiViewModel?.checkWiFiConnection(this, ssid)
            }
            111 -> {
                onGpsSettingsResult()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun onGpsSettingsResult(){
        // This only sets the flag; onStart, which runs before this, starts the scan in statusCheck.
        isCreate = true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_wifi_listing, menu)
        return true
    }

    /**
     * Refresh stops the scan before starting it again. Hotspot stops scanning and opens the dialog
     * with an empty SSID and kind "hotspot"; only "ap_mode" passes the IP.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                mWiFiViewModel?.stopScan()
                mWiFiViewModel?.startScan(this)
                true
            }
            R.id.action_hotspot -> {
                mWiFiViewModel?.stopScan()
                if(type == "ap_mode"){
                    mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, "", ipAddress ?: throw NullPointerException(), "hotspot", type)
                }else{
                    mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, "", "", "hotspot", type)
                }
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on every stop. It resolves the settings flags, then cancels the BLE connect handler,
     * closes dialogs and leaves the bus.
     */
    override fun onStop() {
        super.onStop()
        // Leaving for app or location settings keeps isCreate set once, so the scan resumes when
        // this screen returns.
        if (!isGoToSettings) {
            isCreate = false
        }
        else
            isGoToSettings = false

        mBLEViewModel?.removeHandlerBleConnect()
        mDisplayNotifications?.dismissDialog()
        try {
            BleEventBus.getInstance().unregister(this)
        } catch (e: IllegalArgumentException) {
            // not registered, don't bother.
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending task, including the delayed connect and
     * characteristic write.
     */
    override fun onDestroy() {
        super.onDestroy()
        mWiFiViewModel?.stopScan()
        mDeviceViewModel?.stopSocket()
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.removeHandlerBleConnect()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Clears scans, socket, dialogs and the BLE handler, then finishes and opens DiscoverActivity
     * as the next screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        mWiFiViewModel?.stopScan()
        mDeviceViewModel?.stopSocket()
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.removeHandlerBleConnect()
        finish()
        val intent = Intent(this, DiscoverActivity::class.java)
        startActivity(intent)
    }

    /**
     * Set just before the delayed write, so onCharacteristicWrite reports success only for a write
     * this screen started; writeSuccessful clears it.
     */
    private var isGUIDWritten = false

    /**
     * Otto delivers every connection change. Events for other device addresses are only logged.
     */
    @Subscribe
    fun onGattConnectionStateChangedEvent(event: GattConnectionStateChangedEvent) {
        if (event.getmGatt().device.address == bluetoothDevice?.address) {
            // Keeps the connected GATT because the later characteristic write goes through it.
            if (event.getmNewState() == BluetoothGatt.STATE_CONNECTED) {
                Log.e("TAG", event.toString() + "---- Address : " + event.getmGatt().device.address)
                bluetoothGatt = event.getmGatt()
            } else if (event.getmStatus() == 133 &&
                    event.getmNewState() == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("TAG", "disConnected 133")
                mBLEViewModel?.connectToDevice(this, bluetoothDevice ?: throw NullPointerException())
            } else if (event.getmStatus() == BluetoothGatt.GATT_FAILURE &&
                    event.getmNewState() == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("TAG", "disConnected GATT_FAILURE")
                mBLEViewModel?.connectToDevice(this, bluetoothDevice ?: throw NullPointerException())

            } else if (event.getmNewState() == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("TAG", "disConnected")

            } else
                Log.e("TAG", "Connected else")
        } else
            Log.e("TAG", "Else")
    }

    @Subscribe
    fun onServiceDiscoveredEvent(event: ServiceDiscoveredEvent) {

        // A service matches only when its UUID equals the device service UUID and the event's
        // device address equals ours, both compared case-insensitively.
        val gatt = event.getmGatt()
        for (service in gatt.services) {
            if (service != null && service.uuid != null) {
                if (AppConstant.DEVICE_SERVICE_UUID.equals(service.uuid.toString(), ignoreCase = true) &&
                        event.getmGatt().device.address.equals(bluetoothDevice?.address, ignoreCase = true)) {

                    val wifiCharacteristic: BluetoothGattCharacteristic = service.getCharacteristic(UUID.fromString(AppConstant.DEVICE_WIFI_UUID))

                    // Writes 2000 ms later. The JSON {"SSID":"Home","Password":"abc"} becomes its
                    // UTF-8 bytes as the characteristic value. If bluetoothGatt is still null, the
                    // safe call skips the write.
                    handler.postDelayed({

                        isGUIDWritten = true
                        Log.e("TAG", "SSID: " + json.optString("SSID"))
                        wifiCharacteristic.value = json.toString().toByteArray()
                        bluetoothGatt?.writeCharacteristic(wifiCharacteristic)
                    }, 2000)

                }
            }
        }

    }

    @Subscribe
    fun onCharacteristicWrite(event: CharacteristicWriteEvent) {
        // Logs only the size of the written value.
        val characteristic: BluetoothGattCharacteristic = event.getmCharacteristic()
        val data = characteristic.value
        Log.e("TAG", "onCharacteristicWrite: " + data.size + " bytes")
        Log.e("TAG", "" + isGUIDWritten)
        // Writes not started by this screen leave the flag false and are ignored.
        if(isGUIDWritten){
            writeSuccessful()
        }
    }

    /**
     * Moves to the main thread because dialogs are touched, and Otto calls subscribers on whatever
     * thread posted the event.
     */
    private fun writeSuccessful(){
        runOnUiThread(object  : Runnable{
            override fun run() {
                Log.e("TAG", "runOnUiThread")
                mDisplayNotifications?.dismissDialog()
                mBLEViewModel?.removeHandlerBleConnect()
                // Cleared before the dialog so that a later write event does not show it again.
                isGUIDWritten = false
                mBLEViewModel?.displayWifiDialog(this@WifiListingActivity, ssid)
            }
        })
    }
}
