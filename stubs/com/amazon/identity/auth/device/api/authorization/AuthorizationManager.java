/*
 * Stand-in for the Login with Amazon SDK (sign-in; not served by any reachable registry): only
 * the members the app calls. No sign-in page and no network: authorize answers the listener
 * registered on the request's context, on the main thread. A request for an authorization code
 * with a code challenge succeeds, with a code derived from the challenge and a redirect URI and
 * client id derived from the app's package; any other request fails.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;

public final class AuthorizationManager {

    private AuthorizationManager() {
    }

    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.requestContext.getListener();
        String packageName = request.requestContext.getContext().getPackageName();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.grantType != AuthorizeRequest.GrantType.AUTHORIZATION_CODE
                    || request.codeChallenge == null || request.codeChallenge.isEmpty()
                    || request.scopes.isEmpty()) {
                listener.onError(new AuthError("invalid request: code challenge and scope needed"));
            } else {
                listener.onSuccess(new AuthorizeResult("code-" + request.codeChallenge,
                        "amzn://" + packageName, "client." + packageName));
            }
        });
    }
}
