package com.valnobex.android.BleEventAdapter.events;

import android.bluetooth.BluetoothGatt;

/**
 * The services of a connected GATT server were discovered.
 */
public class ServiceDiscoveredEvent {

    private final BluetoothGatt mGatt;

    public ServiceDiscoveredEvent(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public BluetoothGatt getmGatt() {
        return mGatt;
    }
}
