/*
 * Displays Bluetooth devices by name in a RecyclerView and reports row taps. The owning screen
 * replaces the whole list through setDevices, which triggers a full rebind. A null list yields
 * zero rows. Each row's card forwards clicks to the listener set through setOnItemClickListener,
 * passing the adapter position and the current list.
 */
package com.ralvelor.vizncompanionapp.adapters

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralvelor.vizncompanionapp.R

class BleListAdapter(context: Context) : RecyclerView.Adapter<BleListAdapter.WordViewHolder>(){

    var context : Context

    private var mInflater: LayoutInflater?

    private var mBleList: List<BluetoothDevice>? = null

    private var myClickListener: BleListAdapter.MyClickListener? = null


    init {
        mInflater = LayoutInflater.from(context)
        this.context = context
    }


    inner class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val wordItemView: TextView = itemView.findViewById(R.id.rvBleItem1)
        val wordItemRvView : CardView = itemView.findViewById(R.id.llRvBleItem)

        init {
            wordItemRvView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            if (myClickListener != null) {
                // The listener gets the whole list plus the position and indexes it itself.
                // RecyclerView reports NO_POSITION (-1) for a holder that is not currently bound.
                myClickListener!!.onItemClick(adapterPosition, v, mBleList)
            }
        }
    }

    interface MyClickListener {
        fun onItemClick(position: Int, v: View, mDeviceList: List<BluetoothDevice>?)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BleListAdapter.WordViewHolder {
        val itemView = mInflater?.inflate(R.layout.rv_blelist_item, parent, false)
        return WordViewHolder(itemView!!)
    }

    override fun getItemCount(): Int {
        if (mBleList != null)
            return mBleList!!.size
        else return 0
    }

    override fun onBindViewHolder(holder: BleListAdapter.WordViewHolder?, position: Int) {
        // A device whose name is null leaves the row's text empty.
        holder?.wordItemView!!.text = mBleList?.get(position)?.name
    }

    /**
     * Keeps the caller's list reference rather than a copy. Later changes to that list show up
     * only after another notify call.
     */
    internal fun setDevices(devices: List<BluetoothDevice>?) {

        mBleList = devices
        notifyDataSetChanged()
    }


    fun setOnItemClickListener(myClickListener: BleListAdapter.MyClickListener) {
        this.myClickListener = myClickListener
    }


}
