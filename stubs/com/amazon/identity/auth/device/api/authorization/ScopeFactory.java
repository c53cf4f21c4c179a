/*
 * Stand-in for the Login with Amazon SDK (sign-in; not served by any reachable registry): only
 * the members the app calls.
 */
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public final class ScopeFactory {

    private ScopeFactory() {
    }

    public static Scope scopeNamed(String name, JSONObject scopeData) {
        return new Scope(name, scopeData);
    }
}
