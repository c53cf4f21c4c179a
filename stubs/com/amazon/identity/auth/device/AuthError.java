/*
 * Stand-in for the Login with Amazon SDK (sign-in; not served by any reachable registry): only
 * the members the app calls.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
