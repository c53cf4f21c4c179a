/*
 * Stand-in for Fabric's crash reporting SDK (not served by any reachable registry): only what the
 * app calls. It keeps the kits it is started with and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(kits);
    }
}
