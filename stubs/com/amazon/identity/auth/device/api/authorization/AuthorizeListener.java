/*
 * Stand-in for the Login with Amazon SDK (sign-in; not served by any reachable registry): only
 * the members the app calls.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

public abstract class AuthorizeListener {

    public abstract void onSuccess(AuthorizeResult authorizeResult);

    public abstract void onError(AuthError authError);

    public abstract void onCancel(AuthCancellation authCancellation);
}
