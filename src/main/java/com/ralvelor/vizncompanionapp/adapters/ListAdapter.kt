/*
 * Shows Device entries in a RecyclerView, each card giving the serial number and IP address and
 * coloured by connection state. setDevices replaces the list and rebinds every row.
 * onBindViewHolder then picks one of three looks from mState. Clicks on enabled cards reach the
 * registered MyClickListener with the position and the whole list. Rows are recycled, so each
 * branch sets the card colour, status visibility and enabled flag explicitly rather than relying
 * on layout defaults.
 */
package com.ralvelor.vizncompanionapp.adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.model.Device
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.rey.material.widget.ProgressView

class ListAdapter(context: Context) : RecyclerView.Adapter<ListAdapter.WordViewHolder>() {

    var context : Context
    private var mInflater: LayoutInflater?
    var mDeviceList: List<Device>? = null
    private var myClickListener: MyClickListener? = null

    init {
        mInflater = LayoutInflater.from(context)
        this.context = context
    }

    inner class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val wordItemView: TextView = itemView.findViewById(R.id.rvItem1)
        val wordItemStatus: TextView = itemView.findViewById(R.id.rvItemStatus)

        val wordItemProgress : ProgressView = itemView.findViewById(R.id.rvProgress)
        val wordItemProgressStatus : TextView = itemView.findViewById(R.id.rvProgressStatus)

        val wordItemProgressView: LinearLayout = itemView.findViewById(R.id.llProgress)

        val wordItemRvView : CardView = itemView.findViewById(R.id.llRvItem)

        init {
            wordItemRvView.setOnClickListener(this)
        }



        override fun onClick(v: View) {

            if (myClickListener != null) {
                // Disabled cards do not deliver clicks, so already-connected rows never reach this
                // call.
                myClickListener!!.onItemClick(adapterPosition, v, mDeviceList)
            }
        }
    }

    interface MyClickListener {
        fun onItemClick(position: Int, v: View, mDeviceList: List<Device>?)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): WordViewHolder {
        val itemView = mInflater?.inflate(R.layout.rvlist_item, parent, false)
        return WordViewHolder(itemView!!)

    }

    override fun onBindViewHolder(holder: WordViewHolder?, position: Int) {
        holder?.wordItemView!!.text = "Serial Number: " + mDeviceList?.get(position)?.mDsn + "\n" + "IP Address: " + mDeviceList?.get(position)?.mDeviceAddress
        // Context.getColor needs API level 23 or higher.
        holder?.wordItemView!!.setTextColor(context.getColor(R.color.colorPrimary))

        // An already-connected device gets a yellow card with the complete status. The card is
        // disabled so it cannot be picked again.
        if (mDeviceList?.get(position)?.mState == AppConstant.DEVICE_STATE_ALREADY_CONNECTED){
            // already connected: show complete status and disable click action
            holder?.wordItemRvView!!.setCardBackgroundColor(context.getColor(R.color.nxpYellow))
            holder?.wordItemStatus!!.visibility = View.VISIBLE
            holder?.wordItemStatus!!.text = AppConstant.DEVICE_STATUS_COMPLETE
            holder?.wordItemRvView!!.isEnabled = false
        }else if (mDeviceList?.get(position)?.mState == AppConstant.DEVICE_STATE_CONFIRM_RESPONSE){
            holder?.wordItemRvView!!.setCardBackgroundColor(context.getColor(R.color.nxpGreen))
            holder?.wordItemStatus!!.visibility = View.VISIBLE
            holder?.wordItemStatus!!.text = AppConstant.DEVICE_STATUS_CONFIRM
            holder?.wordItemProgressView!!.visibility = View.GONE
            holder?.wordItemRvView!!.isEnabled = true
        }else
        {
            //enable click action
            holder?.wordItemRvView!!.setCardBackgroundColor(context.getColor(R.color.colorAccent))
            // Any other state, including a null device or mState, lands here. INVISIBLE keeps the
            // status text's space in the layout, whereas GONE on the progress row removes it.
            holder?.wordItemStatus!!.visibility = View.INVISIBLE
            holder?.wordItemProgressView!!.visibility = View.GONE
            holder?.wordItemRvView!!.isEnabled = true
        }

    }

    override fun getItemCount(): Int {
        if (mDeviceList != null)
            return mDeviceList!!.size
        else return 0
    }


    /**
     * Replaces the reference and rebinds all rows. Passing null empties the list.
     */
    internal fun setDevices(devices: List<Device>?) {

        mDeviceList = devices
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(myClickListener: MyClickListener) {
        this.myClickListener = myClickListener
    }

}
