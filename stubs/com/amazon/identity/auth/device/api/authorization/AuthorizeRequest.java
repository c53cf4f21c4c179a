/*
 * Stand-in for the Login with Amazon SDK (sign-in; not served by any reachable registry): only
 * the members the app calls.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizeRequest {

    public enum GrantType {
        AUTHORIZATION_CODE
    }

    final RequestContext requestContext;
    final List<Scope> scopes;
    final GrantType grantType;
    final String codeChallenge;
    final String codeChallengeMethod;

    private AuthorizeRequest(Builder builder) {
        requestContext = builder.requestContext;
        scopes = builder.scopes;
        grantType = builder.grantType;
        codeChallenge = builder.codeChallenge;
        codeChallengeMethod = builder.codeChallengeMethod;
    }

    public static final class Builder {

        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<>();
        /**
         * Stays null unless forGrantType is called, unlike the Login with Amazon SDK, which
         * defaults to an access-token grant; the AuthorizationManager here then fails the request.
         */
        private GrantType grantType;
        private String codeChallenge;
        private String codeChallengeMethod;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            this.grantType = grantType;
            return this;
        }

        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
