// Stand-in for the Facebook SDK's AccessToken: no Facebook login succeeds here, so there is never a current token.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private final String token;
    private final Set<String> permissions = new HashSet<>();

    /**
     * The only constructor is private and nothing here calls it, so no AccessToken can exist,
     * whereas the SDK's class has public constructors.
     */
    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }
}
