package com.valnobex.android.BleEventAdapter.service.gatt;

/**
 * Static class (can not be instantiate)
 * To handle the Gatt Client state
 */

public abstract class GattConnectionState {
    /**
     * Zero, so an unset int field reads as disconnected.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
}
