/*
 * Carries the characteristic of a finished GATT write from BleEventAdapter to bus subscribers; the
 * write's status is not part of it.
 */
package com.valnobex.android.BleEventAdapter.events;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic write finished.
 */
public class CharacteristicWriteEvent {

    private final BluetoothGattCharacteristic mCharacteristic;

    public CharacteristicWriteEvent(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic getmCharacteristic() {
        return mCharacteristic;
    }
}
