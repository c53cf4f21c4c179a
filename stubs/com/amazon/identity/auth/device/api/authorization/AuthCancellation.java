/*
 * Stand-in for the Login with Amazon SDK (sign-in; not served by any reachable registry): only
 * the members the app calls.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {

    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AuthCancellation{" + description + "}";
    }
}
