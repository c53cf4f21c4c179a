/*
 * Shows nearby Bluetooth devices in a list that BLEViewModel's live device list fills, and opens
 * WifiListingActivity with the device the user taps. Each onStart, and each rescan from the menu,
 * runs startScanProcess. It sets up the view model's scan callback for the running API level, then
 * passes through three gates in order: location permission, then the GPS provider, then Bluetooth
 * support and state. A gate that fails shows a DisplayNotifications dialog and stops there. The
 * isCreate and isGoToSettings flags change on create, stop and trips to the settings screens, and
 * they decide whether the last gate runs on a given pass.
 */
package com.ralvelor.vizncompanionapp.activities

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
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
import com.ralvelor.vizncompanionapp.adapters.BleListAdapter
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper
import com.ralvelor.vizncompanionapp.viewModel.BLEViewModel

import kotlinx.android.synthetic.main.activity_ble_listing.*

class BleListingActivity : AppCompatActivity() {
    private var mBLEViewModel: BLEViewModel? = null
    var adapter: BleListAdapter? = null
    private var mDisplayNotifications: DisplayNotifications? = DisplayNotifications()
    // Request code matched in onRequestPermissionsResult; results with any other code go to the
    // superclass.
    private val REQUEST_LOCATION = 1
    var preference: PreferencesHelper? = null
    // Gates statusCheck(). It is set on create, rescan, item click and GPS-settings return, and
    // cleared in onStop unless app or location settings were just opened.
    var isCreate = false
    // One-shot flag that makes the next onStop keep isCreate, so coming back from app or location
    // settings still runs the BLE check.
    var isGoToSettings = false
    // Main-thread handler that holds the delayed scan from turnOnBLERequest. onDestroy clears its
    // pending callbacks.
    private val handler = Handler(Looper.getMainLooper())

    private val PERMISSIONS_LOCATION = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_listing)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        preference = PreferencesHelper(this)

        adapter = BleListAdapter(this)
        rvBleList.adapter = adapter
        rvBleList.layoutManager = LinearLayoutManager(this)
        // Arms the Bluetooth check for the first onStart, which always follows onCreate.
        isCreate = true

        mBLEViewModel = ViewModelProviders.of(this).get(BLEViewModel::class.java)
        // Each new emission replaces the adapter's whole list. The observer follows this
        // activity's lifecycle, so updates stop once it is destroyed.
        mBLEViewModel?.getAllBleDevices()?.observe(this,
                Observer<List<BluetoothDevice>> { listScanResults ->
                    if (adapter != null) {
                        adapter?.setDevices(listScanResults)
                    }
                })
        onClickListener()
    }

    private fun onClickListener() {
        if (adapter != null) {

            adapter?.setOnItemClickListener(object : BleListAdapter.MyClickListener {
                override fun onItemClick(position: Int, v: View, mDeviceList: List<BluetoothDevice>?) {
                    goToWifiListingScreen(mDeviceList?.get(position))
                    isCreate = true
                }
            })
        }
    }

    fun goToWifiListingScreen(bluetoothDevice: BluetoothDevice?) {
        // Assigns the activity's own intent property rather than a local, so getIntent()
        // afterwards returns this Wi-Fi intent.
        intent = Intent(this, WifiListingActivity::class.java)
        intent.putExtra("action", "ble_mode")
        intent.putExtra("device", bluetoothDevice)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_ble_listing, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            R.id.action_rescan -> {
                isCreate = true
                startScanProcess()
            }
            android.R.id.home ->
                onBackPressed()
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onStart() {
        super.onStart()
        startScanProcess()
    }

    // Builds on API 21 (Lollipop) and above use initCallbackLollipop, and older ones use
    // initScanCallbackSupport. statusCheck is reached only when both location permissions are
    // granted. Otherwise the saved preference picks the path: an empty value, which a grant
    // stores, leads to the system request; any other value, such as the "check" saved after a
    // permanent denial, shows the dialog that offers settings.
    fun startScanProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBLEViewModel?.initCallbackLollipop()
        } else {
            mBLEViewModel?.initScanCallbackSupport()
        }
        //check for location permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            statusCheck()
        } else {
            if (preference?.loadSavedStringPreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION) == "") {
                setupLocationPermission()
            } else {
                mDisplayNotifications?.displayErrorDialog(this, getString(R.string.permissions_not_granted), getString(R.string.settings), getString(R.string.cancel))
            }
        }
    }

    private fun setupLocationPermission() {
        // Requests both permissions if either one is missing, so a partial grant is asked again as
        // a pair.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            requestLocationPermissions()

        } else {
            statusCheck()
        }
    }

    fun requestLocationPermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION)
    }

    // Only grantResults[0] is read, and it belongs to coarse location, the first entry of
    // PERMISSIONS_LOCATION. An empty result array does nothing. A grant clears the saved
    // never-ask-again value and goes straight on to statusCheck.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    preference?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "")

                    statusCheck()

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission request was denied.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        mDisplayNotifications?.displayErrorDialog(this, getString(R.string.permission_location_access),
                                getString(R.string.ok),
                                getString(R.string.cancel))
                    } else {
                        // "Never ask again" was chosen; remember it so the settings dialog is shown next time
                        preference?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "check")
                        mDisplayNotifications?.displayErrorDialog(this, getString(R.string.permissions_not_granted),
                                getString(R.string.settings),
                                getString(R.string.cancel))
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // With the GPS provider off, the GPS dialog appears whatever isCreate holds. With GPS on, the
    // Bluetooth support and state check runs only while isCreate is set; otherwise it only logs.
    // If the device has no Bluetooth LE support, a toast says so and no scan starts.
    private fun statusCheck() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mDisplayNotifications?.displayErrorDialog(this, getString(R.string.permission_gps_access),
                    getString(R.string.ok),
                    getString(R.string.cancel))
        } else if (isCreate) {
            if (mBLEViewModel?.checkForBLE(this)!!) {
                mBLEViewModel?.checkBLEState(this)
            } else {
                Toast.makeText(this, getString(R.string.bluetooth_not_support_msg), Toast.LENGTH_SHORT).show()
            }
        } else {
            Log.e("TAG", "null")
        }
    }

    // Turns Bluetooth on and shows the progress display from fetchData. One second later (1000 ms)
    // the handler hides it and starts the scan; onDestroy drops this callback if the activity goes
    // first.
    fun turnOnBLERequest() {
        mBLEViewModel?.turnOnBLE()
        mDisplayNotifications?.fetchData(this)
        handler.postDelayed({
            mDisplayNotifications?.dismissDialog()
            mBLEViewModel?.scanBLEDevices(this)
        }, 1000)
    }

    fun turnOnGpsRequest() {
        // Keeps isCreate across the onStop this launch causes: onStart runs before onActivityResult.
        isGoToSettings = true
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Request code 111 is the one onActivityResult routes to onGpsSettingsResult.
        startActivityForResult(intent, 111)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            111 -> onGpsSettingsResult()
            else ->
                super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onGpsSettingsResult() {
        // Only re-arms isCreate; onStart, which runs before this, already ran statusCheck.
        isCreate = true
    }

    fun goToSettings() {
        isGoToSettings = true
        // The "package:" URI opens this app's own details page, and FLAG_ACTIVITY_NEW_TASK starts
        // it in a separate task.
        var myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(myAppSettings)
    }

    // Dismisses dialogs and stops scanning before finishing, then plays the reverse of the slide
    // used to open the Wi-Fi screen.
    override fun onBackPressed() {
        super.onBackPressed()
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.scanLeDevice(false)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.scanLeDevice(false)
        // Passing null removes every pending callback and message, including the delayed scan.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStop() {
        super.onStop()
        // Leaving for app or location settings is the only stop that keeps isCreate; the flag is
        // cleared so the next stop behaves normally.
        if (!isGoToSettings) {
            isCreate = false
        } else {
            isGoToSettings = false
        }
        // Every stop also hides any dialog and halts scanning; the next onStart starts the process
        // again.
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.scanLeDevice(false)
    }
}
