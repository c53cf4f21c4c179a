package com.valnobex.android.BleEventAdapter.events;

import android.bluetooth.BluetoothGatt;

/**
 * A change of a GATT connection: its status and new state as the callback gave them.
 */
public class GattConnectionStateChangedEvent {

    private final BluetoothGatt mGatt;
    private final int mStatus;
    private final int mNewState;

    public GattConnectionStateChangedEvent(BluetoothGatt gatt, int status, int newState) {
        mGatt = gatt;
        mStatus = status;
        mNewState = newState;
    }

    public BluetoothGatt getmGatt() {
        return mGatt;
    }

    public int getmStatus() {
        return mStatus;
    }

    public int getmNewState() {
        return mNewState;
    }

    @Override
    public String toString() {
        return "GattConnectionStateChangedEvent{status=" + mStatus + ", newState=" + mNewState + "}";
    }
}
