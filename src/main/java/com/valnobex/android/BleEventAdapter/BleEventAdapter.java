/*
 * Holds one process-wide GATT connection and republishes its callbacks on BleEventBus.
 * connectDevice opens the link, a connected state triggers service discovery, and discovery
 * results and characteristic writes come back as events. Subscribers learn the link state from
 * GattConnectionStateChangedEvent and use the BluetoothGatt it carries.
 */
package com.valnobex.android.BleEventAdapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.valnobex.android.BleEventAdapter.events.CharacteristicWriteEvent;
import com.valnobex.android.BleEventAdapter.events.GattConnectionStateChangedEvent;
import com.valnobex.android.BleEventAdapter.events.ServiceDiscoveredEvent;
import com.valnobex.android.BleEventAdapter.service.gatt.GattConnectionState;

/**
 * Connects to a GATT server and turns its callbacks into events on BleEventBus.
 */
public final class BleEventAdapter {

    private static BleEventAdapter instance;

    private BluetoothGatt mGatt;

    private int mConnectionState = GattConnectionState.STATE_DISCONNECTED;

    private BleEventAdapter() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized BleEventAdapter getInstance() {
        if (instance == null) {
            instance = new BleEventAdapter();
        }
        return instance;
    }

    /**
     * Opens a GATT connection to the device; a former connection is closed first.
     */
    public void connectDevice(Context context, BluetoothDevice device) {
        // A new connection replaces the one held in mGatt rather than adding to it.
        if (mGatt != null) {
            mGatt.close();
        }
        mConnectionState = GattConnectionState.STATE_CONNECTING;
        // autoConnect false asks for a direct connection now; the outcome arrives later in
        // onConnectionStateChange.
        mGatt = device.connectGatt(context, false, mGattCallback);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every new state other than connected, including connecting or disconnecting, is
            // recorded as disconnected.
            mConnectionState = newState == BluetoothProfile.STATE_CONNECTED
                    ? GattConnectionState.STATE_CONNECTED : GattConnectionState.STATE_DISCONNECTED;
            BleEventBus.getInstance().post(new GattConnectionStateChangedEvent(gatt, status, newState));
            if (mConnectionState == GattConnectionState.STATE_CONNECTED) {
                // Discovery is started only after a connect; its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleEventBus.getInstance().post(new ServiceDiscoveredEvent(gatt));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Subscribers learn only which characteristic was written.
            BleEventBus.getInstance().post(new CharacteristicWriteEvent(characteristic));
        }
    };
}
