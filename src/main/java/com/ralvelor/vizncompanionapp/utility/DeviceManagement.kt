/*
 * Finds devices in a list, merges device records and sends JSON messages over UDP on the local
 * Wi-Fi network. The list helpers scan a Device list by mDeviceAddress or mState. sendBroadcast
 * picks a broadcast address in three steps: the subnet broadcast from DHCP data, then the
 * broadcast of the Wi-Fi interface's second address, then AppConstant.BROADCAST_ADDRESS.
 * callBroadcastTask then repeats the message on a Timer until count reaches
 * AppConstant.NO_OF_BROADCAST. mTimer and count are shared by callBroadcastTask, stopTimer and the
 * timer task, so starting a new broadcast cancels the running one and resets the count.
 */
package com.ralvelor.vizncompanionapp.utility

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralvelor.vizncompanionapp.model.Device
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask

class DeviceManagement {
    // UDP send broadcast
    private var mTimer: Timer? = null
    /**
     * Number of sends made by the current broadcast timer; it is reset in callBroadcastTask and
     * read and incremented on the timer thread.
     */
    private var count: Int = 0

    /**
     * The list must be non-null or !! throws; an empty list gives false because 0..-1 is an empty
     * range.
     */
    fun checkDeviceInList(mDeviceList: List<Device>?, device: Device): Boolean {
        for (i in 0..mDeviceList!!.size - 1) {
            if (mDeviceList.get(i).mDeviceAddress.equals(device.mDeviceAddress)) {
                return true
            }
        }
        return false
    }

    fun checkDeviceState(mDeviceList: List<Device>?, state: String): Boolean {
        for (i in 0..mDeviceList!!.size - 1) {
            if (mDeviceList.get(i).mState.equals(state)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the index of the first entry with the same mDeviceAddress, or -1; the size check
     * only skips the loop for an empty list.
     */
    fun getDeviceIndexInList(mDeviceList: List<Device>?, device: Device): Int {
        var index: Int = -1
        if (mDeviceList!!.size - 1 >= 0) {
            for (i in 0..mDeviceList.size - 1) {
                if (mDeviceList.get(i).mDeviceAddress.equals(device.mDeviceAddress)) {
                    index = i
                    break
                }
            }
        }
        return index
    }

    /**
     * Same scan as getDeviceIndexInList, but matches mState against the given state.
     */
    fun getConfirmDeviceIndexInList(mDeviceList: List<Device>?, state: String): Int {
        var index: Int = -1
        if (mDeviceList!!.size - 1 >= 0) {
            for (i in 0..mDeviceList.size - 1) {
                if (mDeviceList.get(i).mState.equals(state)) {
                    index = i
                    break
                }
            }
        }
        return index
    }

    /**
     * Changes and returns device1 itself, because newDevice is the same object. Each of the five
     * fields keeps device1's value unless it is the empty string, and then it takes device's
     * value. For example, device1.mDsn "" and device.mDsn "A1" gives "A1". device may be null only
     * if none of these fields in device1 is empty.
     */
    fun mergeDeviceValueInList(device: Device?, device1: Device): Device? {
        val newDevice = device1

        if (!(device1.mProductID == (""))) {
            newDevice.mProductID = device1.mProductID
        } else {
            newDevice.mProductID = device!!.mProductID
        }
        if (!(device1.mDsn == (""))) {
            newDevice.mDsn = device1.mDsn
        } else {
            newDevice.mDsn = device!!.mDsn
        }

        if (!(device1.mCodeChallenge == (""))) {
            newDevice.mCodeChallenge = device1.mCodeChallenge
        } else {
            newDevice.mCodeChallenge = device!!.mCodeChallenge
        }
        if (!(device1.mState == (""))) {
            newDevice.mState = device1.mState
        } else {
            newDevice.mState = device!!.mState
        }

        if (!(device1.mDeviceStatus == (""))) {
            newDevice.mDeviceStatus = device1.mDeviceStatus
        } else {
            newDevice.mDeviceStatus = device!!.mDeviceStatus
        }
        return newDevice
    }

    /**
     * Clears mState on the passed object in place and returns that same object.
     */
    fun updateStateValueInList(get: Device): Device? {
        val newDevice = get
        newDevice.mState = ("")

        return newDevice
    }

    /*
    * broadcast
    * */

    fun sendBroadcast(context: Context) {
        val json = JSONObject()
        json.put("State", AppConstant.BROADCAST_MSG)
        json.put("Mode", "Broadcast")

        try {
            // The address is resolved now, but the send runs 100 ms later. The try does not cover
            // the delayed block. Handler() uses the calling thread's Looper, so this call needs a
            // thread that has one.
            val br = getBroadcastAddress(context)

            val handler = Handler()
            handler.postDelayed({
                if (br != null) {
                    callBroadcastTask(json, br.hostAddress)
                } else {
                    // Fallback when DHCP data is missing or the netmask is 0.
                    val address = getBroadcastAdd(context)
                    if (address != null) callBroadcastTask(json, address) else callBroadcastTask(
                        json,
                        AppConstant.BROADCAST_ADDRESS
                    )
                }
            }, 100)
        } catch (e: Exception) {
            Log.e("TAG Exception", e.toString())
        }
    }

    fun stopTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    fun callBroadcastTask(json: JSONObject, address: String) {
        // Cancelling first keeps at most one repeating timer here, and resetting count gives the
        // new message its full number of sends. With a 5000 ms period and NO_OF_BROADCAST at 3,
        // sends happen at 0, 5 and 10 s, and the task cancels itself at 15 s.
        stopTimer()
        mTimer = Timer()
        count = 0
        mTimer!!.scheduleAtFixedRate(SendBroadcastTask(json, address), 0, 5000)
    }

    private inner class SendBroadcastTask(private val mJson: JSONObject, private val mAddress: String) : TimerTask() {

        override fun run() {
            Log.e("TAG", "count " + count)
            if (count < AppConstant.NO_OF_BROADCAST) {
                val msg = mJson.toString()
                UdpSendProtocol(msg, mAddress).execute()
                count++
            } else {
                // Ends only this task: a newer broadcast may already have replaced mTimer.
                cancel()
            }
        }
    }

    // Subnet broadcast address derived from the DHCP address and netmask
    @Throws(UnknownHostException::class)
    fun getBroadcastAddress(c: Context): InetAddress? {
        val wifi =
            c.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Without DHCP data the method returns null and the caller falls back.
        val dhcp = wifi.dhcpInfo ?: return null

        var address: InetAddress? = null
        if (dhcp.netmask != 0) {
            val broadcast: Int = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
            val quads = ByteArray(4)
            // The low byte is written first because DhcpInfo stores the first octet in the lowest
            // byte.
            for (k in 0..3)
                quads[k] = (broadcast shr k * 8 and 0xff).toByte()
            address = InetAddress.getByAddress(quads)
        }
        return address
    }

    // Broadcast address of the second address on the interface that holds the Wi-Fi IP
    fun getBroadcastAdd(context: Context): String? {
        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifiManager.dhcpInfo ?: return null
        val quads = ByteArray(4)
        val ipAddress = dhcp.ipAddress
        // Unpacks the address with the same low-byte-first order as getBroadcastAddress.
        quads[0] = (ipAddress and 0xFF).toByte()
        quads[1] = (ipAddress shr 8 and 0xFF).toByte()
        quads[2] = (ipAddress shr 16 and 0xFF).toByte()
        quads[3] = (ipAddress shr 24 and 0xFF).toByte()
        return try {
            val inetAddress =
                InetAddress.getByAddress(quads)
            val networkInterface =
                NetworkInterface.getByInetAddress(inetAddress)
            // Returns null if no interface holds this IP, if it has only one address, or if the
            // second address has no broadcast.
            if (networkInterface != null && networkInterface.interfaceAddresses.size > 1) {
                if(networkInterface.interfaceAddresses[1] != null)
                networkInterface.interfaceAddresses[1].broadcast?.let {
                    return networkInterface.interfaceAddresses[1].broadcast.hostAddress
                }
            }
            null
        } catch (me: IOException) {
            Log.e("TAG", me.toString())
            null
        }
    }

    /**
     * Posts one UDP send on the main Looper 100 ms later, with no repeat; this does not touch
     * mTimer or count.
     */
    fun sendAuthCode(json: JSONObject, mAddress: String) {
        Log.d("CMLTD", "sending to" + mAddress)

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            val msg = json.toString()
            UdpSendProtocol(msg, mAddress).execute()
        }, 100)
    }

    /**
     * Works the same way as sendAuthCode, without the log line.
     */
    fun sendConfirmCode(json: JSONObject, mAddress: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            val msg = json.toString()
            UdpSendProtocol(msg, mAddress).execute()
        }, 100)
    }

    /**
     * One delayed UDP send of the JSON to mAddress, like sendConfirmCode.
     */
    fun sendMsgToWiFiDevice(json: JSONObject, mAddress: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            val msg = json.toString()
            UdpSendProtocol(msg, mAddress).execute()
        }, 100)
    }

    /**
     * One delayed UDP send of the JSON to mAddress, like sendConfirmCode.
     */
    fun sendCredToWiFiDevice(json: JSONObject, mAddress: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            val msg = json.toString()
            UdpSendProtocol(msg, mAddress).execute()
        }, 100)
    }
}
