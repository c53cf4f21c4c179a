package com.valnobex.android.BleEventAdapter;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one Otto bus for BLE events. GATT callbacks arrive on Bluetooth's own threads, so it
 * accepts posts from any thread; subscribers move to the UI thread themselves.
 */
public final class BleEventBus extends Bus {

    private static final BleEventBus INSTANCE = new BleEventBus();

    private BleEventBus() {
        super(ThreadEnforcer.ANY);
    }

    public static BleEventBus getInstance() {
        return INSTANCE;
    }
}
