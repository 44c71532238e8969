/*
 * Builds INIT auth maps: none sends only the scheme, and the basic forms add credentials and, with
 * two arguments, a principal.
 */
package com.dalderel.driver.v1;

import java.util.HashMap;
import java.util.Map;

public final class AuthTokens {

    private AuthTokens() {
    }

    public static AuthToken none() {
        return token("none");
    }

    public static AuthToken basic(String username, String password) {
        // The password goes in as the credentials entry of a basic token, and the username is then
        // added as principal.
        AuthToken token = basic(password);
        token.toMap().val.put("principal", Values.value(username));
        return token;
    }

    /**
     * A token that the auth REST login issued.
     */
    public static AuthToken basic(String token) {
        AuthToken auth = token("basic");
        auth.toMap().val.put("credentials", Values.value(token));
        return auth;
    }

    private static AuthToken token(String scheme) {
        // A mutable HashMap, so callers can add entries after this returns and their order on the
        // wire is not fixed.
        Map<String, Value> map = new HashMap<>();
        map.put("scheme", Values.value(scheme));
        return new AuthToken(map);
    }
}
