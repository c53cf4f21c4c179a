/*
 * Start screen offering Wi-Fi or Bluetooth LE provisioning. The Wi-Fi button checks for a Wi-Fi
 * connection, sends a message to the address the view model reports for the current Wi-Fi network
 * and loads devices. The allDevices observer then accepts the first device only when its address
 * matches that same Wi-Fi address and its metadata is "metadata", and in that case it opens the
 * Wi-Fi listing in ap_mode. The BLE button checks support and hands off to BLEViewModel;
 * turnOnBLERequest and gotoBleListingScreen open the BLE listing after a 2-second delay on the
 * main handler. Leaving the screen stops the socket, the Wi-Fi request handler and any dialog.
 */
package com.ralvelor.vizncompanionapp.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.model.Device
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.viewModel.BLEViewModel
import com.ralvelor.vizncompanionapp.viewModel.DeviceViewModel

class DiscoverActivity : AppCompatActivity() {

    private var mBLEViewModel: BLEViewModel? = null

    private var mDisplayNotifications: DisplayNotifications = DisplayNotifications()

    private var mDeviceViewModel: DeviceViewModel? = null

    private var lastClick: Long = 0

    /**
     * Runs the delayed BLE navigation; onDestroy removes its pending callbacks so that navigation
     * does not fire after the screen is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        mDisplayNotifications.displayPermissionsRequest(this)
        mDeviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        mBLEViewModel = ViewModelProviders.of(this).get(BLEViewModel::class.java)


        mDeviceViewModel?.allDevices?.observe(this, object : Observer<List<Device>> {
            override fun onChanged( t : List<Device>?) {

                // A null list throws at t?.size!!; an empty list skips the checks and only logs
                // the size, which compiles because the !! smart-casts t to non-null.
                if(t?.size!! >= 1){

                    val mIpAddress =t?.get(0)?.mDeviceAddress

                    // Only the first device is checked, and a mismatch in either address or
                    // metadata gives the same invalid-data toast.
                    if (mIpAddress==mDeviceViewModel?.getIpAddOfWiFi(this@DiscoverActivity, "ipAddress")){

                        if(t.get(0)?.mMetadata== "metadata"){
                            mDeviceViewModel?.stopSocket()

                            // Two activities are started in a row, so DeviceIpActivity sits under
                            // WifiListingActivity and going back from the Wi-Fi list lands on it.
                            intent = Intent(this@DiscoverActivity, DeviceIpActivity::class.java)
                            startActivity(intent)

                            intent = Intent(this@DiscoverActivity, WifiListingActivity::class.java)
                            intent.putExtra("action", "ap_mode")
                            intent.putExtra("ipAddress",mDeviceViewModel?.getIpAddOfWiFi(this@DiscoverActivity, "ipAddress"))
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }else{
                            Toast.makeText(this@DiscoverActivity,getString(R.string.invalid_data),Toast.LENGTH_LONG).show()
                        }

                    }else{
                        Toast.makeText(this@DiscoverActivity,getString(R.string.invalid_data),Toast.LENGTH_LONG).show()
                    }

                }
                Log.e("TAG", "Size " + t.size)
            }
        })

        onClickListener()

    }

    fun getDevice(){

        // With Wi-Fi off nothing is sent or loaded; a dialog with the Wi-Fi-off message is shown
        // instead.
        if(mDeviceViewModel?.checkWiFiConnection(this)!!){
            mDeviceViewModel?.sendMsgToWiFiConnectedDevice(this,mDeviceViewModel?.getIpAddOfWiFi(this, "ipAddress")!!)
            mDeviceViewModel?.loadDevices(this)
        }else{
            Log.e("TAG","wifi off")
            mDisplayNotifications?.displayLinkingProcessDialog(this,getString(R.string.wifi_off_msg))
        }
    }

    private fun onClickListener(){
        findViewById<Button>(R.id.btnWiFiProvision).setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                    getDevice()
            }
        })

        findViewById<Button>(R.id.btnBleProvision).setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                    // A false checkForBLE shows the not-supported toast; otherwise checkBLEState
                    // takes over.
                    if( !(mBLEViewModel?.checkForBLE(this@DiscoverActivity)!!)){
                        Toast.makeText(this@DiscoverActivity,getString(R.string.bluetooth_not_support_msg),Toast.LENGTH_SHORT).show()
                    }else{
                        mBLEViewModel?.checkBLEState(this@DiscoverActivity)
                    }
            }

        })



    }

    fun turnOnBLERequest(){
        mBLEViewModel?.turnOnBLE()
        gotoBleListingScreen()
    }

    /**
     * fetchData is called at once, and mDisplayNotifications' dialog is dismissed when the 2000 ms
     * delay ends, just before BleListingActivity opens.
     */
    fun gotoBleListingScreen(){
        mDisplayNotifications?.fetchData(this)
        handler.postDelayed(
            object : Runnable {
                override fun run() {

                        mDisplayNotifications?.dismissDialog()
                        intent = Intent(this@DiscoverActivity, BleListingActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                }
            },
            2000
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main2, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.action_info ->{
                startActivity(Intent(this,InfoActivity::class.java))
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Releases the Wi-Fi request handler, socket and dialog, then finishes with the reverse slide
     * animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        mDeviceViewModel?.removeHandlerWiFiRequest()
        mDeviceViewModel?.stopSocket()
        mDisplayNotifications?.dismissDialog()

        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Repeats the back-press cleanup and also clears every pending handler callback, including a
     * queued BLE navigation.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDeviceViewModel?.removeHandlerWiFiRequest()
        mDeviceViewModel?.stopSocket()

        mDisplayNotifications?.dismissDialog()
        handler.removeCallbacksAndMessages(null)
    }
}
