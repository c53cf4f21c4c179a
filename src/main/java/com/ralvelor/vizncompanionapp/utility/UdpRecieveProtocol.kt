/*
 * A thread that listens on a UDP port and turns each datagram into a Device reported to a
 * DeviceList. It parses each packet as JSON, copies it with lower-cased keys, and checks for
 * combinations of known keys in a fixed order. The first combination that matches decides which
 * values fill the Device; the sender's IP address is always included. The loop runs after start()
 * until setRunning(false) closes the socket, which makes the blocked receive fail and ends the
 * thread.
 */
package com.ralvelor.vizncompanionapp.utility

import android.util.Log
import com.ralvelor.vizncompanionapp.interfaces.DeviceList
import com.ralvelor.vizncompanionapp.model.Device
import com.ralvelor.vizncompanionapp.utility.AppConstant.DEVICE_CODE_CHALLENGE
import com.ralvelor.vizncompanionapp.utility.AppConstant.DEVICE_DSN
import com.ralvelor.vizncompanionapp.utility.AppConstant.DEVICE_METADATA
import com.ralvelor.vizncompanionapp.utility.AppConstant.DEVICE_PRODUCT_ID
import com.ralvelor.vizncompanionapp.utility.AppConstant.DEVICE_STATE
import com.ralvelor.vizncompanionapp.utility.AppConstant.DEVICE_STATUS
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import org.json.JSONException
import org.json.JSONObject

class UdpRecieveProtocol(udpServerPORT: Int, device: DeviceList) : Thread() {
    private val TAG: String = "UdpRecieveProtocol"
    internal var serverPort: Int = 0
    internal var socket: DatagramSocket? = null
    /**
     * Set to true at construction so the loop begins as soon as the thread is started.
     */
    internal var running: Boolean = false
    internal var deviceList: DeviceList? = null
    init {
        running = true
        serverPort = udpServerPORT
        deviceList = device
    }

    /**
     * Closing the socket unblocks a pending receive with an exception, so the thread exits without
     * waiting for another packet. If this is called before run opens the socket, only the flag is
     * cleared, and run then binds and exits without receiving.
     */
    fun setRunning(running: Boolean) {
        this.running = running
        if (socket != null) {
            socket!!.close()
        }
    }

    override fun run() {
        try {
            // Binding fails with a SocketException if the port is already taken. That is caught
            // below and the thread ends.
            socket = DatagramSocket(serverPort)
            Log.e(TAG, "UDP Server is running")
            while (running) {

                // A new buffer for every datagram. Only the first packet.length bytes are decoded,
                // so stale bytes never leak into the string.
                val buf = ByteArray(65535)
                var packet = DatagramPacket(buf, buf.size)
                socket?.receive(packet)
                val s = String(buf, 0, packet.length)
                Log.e("Response", s)
                try {
                    // Text that is not a JSON object throws here. The inner catch logs it and the
                    // loop continues with the next packet.
                    var json: JSONObject = JSONObject(s);
                    val jsonName = json.names()

                    // Copy the message with all keys lower-cased
                    var jsonLow: JSONObject = JSONObject()
                    // names() is null for an empty object; jsonLow then stays empty and the
                    // message falls through to the unexpected-response log. Values are copied as
                    // strings, and keys that differ only in case overwrite each other.
                    if (jsonName != null) {
                        for (i in 0..jsonName.length() - 1) {
                            jsonLow.put(
                                jsonName.get(i).toString().toLowerCase(),
                                json.getString(jsonName.get(i).toString())
                            )
                        }
                    }
                    // The branches are tested top to bottom and the first match wins. For example,
                    // a message with product id, dsn, code challenge and state lands here, and its
                    // state is ignored.
                    if (jsonLow.has(DEVICE_PRODUCT_ID) && jsonLow.has(DEVICE_DSN) && jsonLow.has(
                            DEVICE_CODE_CHALLENGE
                        )
                    ) {
                        var deviceName = jsonLow.getString(DEVICE_PRODUCT_ID)
                        var dsn = jsonLow.getString(DEVICE_DSN)
                        var codeChallenge = jsonLow.getString(DEVICE_CODE_CHALLENGE)
                        if (deviceList != null)
                            deviceList?.addDevice(
                                Device(
                                    deviceName,
                                    dsn,
                                    codeChallenge,
                                    "",
                                    packet.address.hostAddress.toString(), "",""
                                )
                            )
                    } else if (jsonLow.has(DEVICE_PRODUCT_ID) && jsonLow.has(DEVICE_STATE)) {
                        // Reached when product id and state are present but dsn or code challenge
                        // is missing. The unused Device positions are filled with empty strings.
                        var deviceName = jsonLow.getString(DEVICE_PRODUCT_ID)
                        var deviceState = jsonLow.getString(DEVICE_STATE)
                        if (deviceList != null)
                            deviceList?.addDevice(
                                Device(
                                    deviceName,
                                    "",
                                    "",
                                    deviceState,
                                    packet.address.hostAddress.toString(), "",""
                                )
                            )
                    } else if (jsonLow.has(DEVICE_STATUS)) {
                        // Tested before the dsn branches, so a message carrying status together
                        // with dsn and state is reported only as a status.
                        var deviceStatus = jsonLow.getString(DEVICE_STATUS)
                        if (deviceList != null)
                            deviceList?.addDevice(
                                Device(
                                    "",
                                    "",
                                    "",
                                    "",
                                    packet.address.hostAddress.toString(),
                                    deviceStatus, ""
                                )
                            )
                    } else if (jsonLow.has(DEVICE_DSN) && jsonLow.has(DEVICE_STATE)) {
                        // Only messages without a product id get here, since product id plus state
                        // is caught by the earlier branch.
                        var dsn = jsonLow.getString(DEVICE_DSN)
                        var state = jsonLow.getString(DEVICE_STATE)

                        if (deviceList != null)
                            deviceList?.addDevice(
                                Device(
                                    "",
                                    dsn,
                                    "",
                                    state,
                                    packet.address.hostAddress.toString(), "",""
                                )
                            )

                    }else if (jsonLow.has(DEVICE_DSN) && jsonLow.has(DEVICE_METADATA)) {
                        // If state is also present, the previous branch takes the message and the
                        // metadata is not reported.
                        var dsn = jsonLow.getString(DEVICE_DSN)
                        var metadata = jsonLow.getString(DEVICE_METADATA)

                        if (deviceList != null)
                            deviceList?.addDevice(
                                Device(
                                    "",
                                    dsn,
                                    "",
                                    "",
                                    packet.address.hostAddress.toString(), "",metadata
                                )
                            )

                    }
                    else {
                        // Valid JSON that matches none of the key combinations is only logged.
                        Log.e("UnExpected Response", s)
                    }
                } catch (e: JSONException) {
                    // A parse error drops only this datagram; the listener keeps running.
                    Log.e("UnExpected Response", s)
                    e.printStackTrace()
                }

            }

            // Logged only when the loop ends through the running check. An exception from receive
            // skips this line.
            Log.e(TAG, "UDP Server ended");


        } catch (e: SocketException) {
            e.printStackTrace();
        } catch (e: IOException) {
            e.printStackTrace();
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            // Runs on every exit path, so the port is released even after an error.
            socket?.close()
        }
    }


}
