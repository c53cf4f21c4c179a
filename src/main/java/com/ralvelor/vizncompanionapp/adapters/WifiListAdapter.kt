/*
 * Lists Wi-Fi scan results by SSID in a RecyclerView and reports row taps. The caller swaps in a
 * new result list with setDevices, which rebinds every row; a null list shows nothing. Each card's
 * click is forwarded with its adapter position and the full list to the listener registered
 * through setOnItemClickListener.
 */
package com.ralvelor.vizncompanionapp.adapters

import android.content.Context
import android.net.wifi.ScanResult
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralvelor.vizncompanionapp.R

class WifiListAdapter(context: Context) : RecyclerView.Adapter<WifiListAdapter.WordViewHolder>(){

    var context : Context

    private var mInflater: LayoutInflater?

    private var mWifiList: List<ScanResult>? = null

    private var myClickListener: WifiListAdapter.MyClickListener? = null

    init {
        mInflater = LayoutInflater.from(context)
        this.context = context
    }

    inner class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val wordItemView: TextView = itemView.findViewById(R.id.rvWifiItem1)
        val wordItemRvView : CardView = itemView.findViewById(R.id.llRvWifiItem)

        init {
            wordItemRvView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            if (myClickListener != null) {
                // Passes the whole scan list so the listener can look up the tapped ScanResult by
                // position. The position can be NO_POSITION while a row is being removed.
                myClickListener!!.onItemClick(adapterPosition, v, mWifiList)
            }
        }
    }

    interface MyClickListener {
        fun onItemClick(position: Int, v: View, mDeviceList: List<ScanResult>?)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): WifiListAdapter.WordViewHolder {
        val itemView = mInflater?.inflate(R.layout.rv_wifilist_item, parent, false)
        return WordViewHolder(itemView!!)
    }

    override fun getItemCount(): Int {
        if (mWifiList != null)
            return mWifiList!!.size
        else return 0
    }

    override fun onBindViewHolder(holder: WifiListAdapter.WordViewHolder?, position: Int) {
        // An empty SSID leaves the row blank.
        holder?.wordItemView!!.text = mWifiList?.get(position)?.SSID
    }

    /**
     * Despite its name, this takes scan results. It stores the given reference and calls
     * notifyDataSetChanged so every visible row is rebound.
     */
    internal fun setDevices(devices: List<ScanResult>?) {

        mWifiList = devices
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(myClickListener: WifiListAdapter.MyClickListener) {
        this.myClickListener = myClickListener
    }
}
