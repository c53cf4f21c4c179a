/*
 * Shows Device entries from DeviceViewModel in a list. The view model's allDevices LiveData feeds
 * a ListAdapter. On create, getDevice asks the view model to send a broadcast and then to load
 * devices. Back navigation and destruction run the same teardown: they stop the receiver's timer,
 * the socket, and the view model's timer and its send and request handlers.
 */
package com.ralvelor.vizncompanionapp.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.adapters.ListAdapter
import com.ralvelor.vizncompanionapp.model.Device
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.utility.NetworkChangeReceiver
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper
import com.ralvelor.vizncompanionapp.viewModel.DeviceViewModel

import kotlinx.android.synthetic.main.device_list_ip.*

class DeviceIpActivity : AppCompatActivity() {
    private var mDeviceViewModel: DeviceViewModel? = null
    var adapter: ListAdapter? = null
    private var currentDevice: Device? = null
    private var mDisplayNotifications: DisplayNotifications? = DisplayNotifications()
    // Only its stopTimer is called in this class, and only during teardown.
    private val networkChangeReceiver: NetworkChangeReceiver  = NetworkChangeReceiver()
    var preference: PreferencesHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_list_ip)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        adapter = ListAdapter(this)
        rvDeviceIpList.adapter = adapter
        rvDeviceIpList.layoutManager = LinearLayoutManager(this)

        mDeviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        // Each emission replaces the adapter's whole list, and it is delivered only while this
        // activity's lifecycle is active.
        mDeviceViewModel?.allDevices?.observe(this, Observer<List<Device>> { allDevices ->
            if (adapter != null) {
                adapter?.setDevices(allDevices)
            }
        })
        getDevice()
    }

    fun getDevice() {
        // The broadcast is sent before loadDevices, and both receive this activity as context.
        mDeviceViewModel?.sendBroadcast(this)
        mDeviceViewModel?.loadDevices(this)
    }

    // Runs the same five teardown calls as onDestroy. Back leads on to onDestroy, so after back
    // they run twice.
    override fun onBackPressed() {
        super.onBackPressed()
        networkChangeReceiver.stopTimer()
        mDeviceViewModel?.stopSocket()
        mDeviceViewModel?.removeHandlerSend()
        mDeviceViewModel?.stopTimer()
        mDeviceViewModel?.removeHandlerRequest()
        finish()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var result = true
        // item is nullable here, and a null item falls through to the superclass, which then
        // decides the result.
        when (item?.getItemId()) {
            android.R.id.home ->
                onBackPressed()
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        networkChangeReceiver.stopTimer()
        mDeviceViewModel?.stopSocket()
        mDeviceViewModel?.removeHandlerSend()
        mDeviceViewModel?.stopTimer()
        mDeviceViewModel?.removeHandlerRequest()
    }
}
