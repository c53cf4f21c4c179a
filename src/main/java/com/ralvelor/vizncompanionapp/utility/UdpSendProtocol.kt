/*
 * Sends one string as a single UDP datagram to the given address on AppConstant.UDP_PORT, with
 * broadcast enabled so that a broadcast address can be used. The constructor stores the message
 * and the address, and execute() runs the send off the main thread. Any exception is printed and
 * swallowed, and the socket is closed in both broadcast and doInBackground.
 */
package com.ralvelor.vizncompanionapp.utility

import android.os.AsyncTask
import android.util.Log
import com.ralvelor.vizncompanionapp.utility.AppConstant.UDP_PORT
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class UdpSendProtocol : AsyncTask<Void, Void, Void> {

    private var mData: String = ""
    private var mAddress: String = ""
    private var socket: DatagramSocket? = null

    constructor(msg: String, address: String) {
        mData = msg
        mAddress = address

    }


    protected override fun doInBackground(vararg params: Void): Void? {

        try {

            try {
                broadcast(mData, mAddress);
            } catch (e: Exception) {
                e.printStackTrace()
            }


        } finally {
            // Covers the case where broadcast threw before reaching its own close.
            if (socket != null) {
                socket?.close();
                Log.e("TAG", "socket.close()");
            }
        }
        return null
    }


    @Throws(IOException::class)
    fun broadcast(mData: String, mAddress: String) {
        Log.e("TAG", "BroadCast Address: " + mAddress);
        socket = DatagramSocket();
        socket?.setBroadcast(true);


        // Kotlin's toByteArray encodes the string as UTF-8.
        val sendData = mData.toByteArray();

        val sendPacket = DatagramPacket(
            sendData,
            sendData.size,
            InetAddress.getByName(mAddress),
            UDP_PORT
        );
        socket?.send(sendPacket);
        socket?.close()


    }


}
