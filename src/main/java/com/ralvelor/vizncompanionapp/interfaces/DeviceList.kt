package com.ralvelor.vizncompanionapp.interfaces

import com.ralvelor.vizncompanionapp.model.Device

/**
 * Receives each board that UdpRecieveProtocol hears.
 */
interface DeviceList {
    fun addDevice(device: Device)
}
