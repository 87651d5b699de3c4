// Stand-in for the Facebook SDK (sign-in service, not served here): the current access token.
// There is no Graph server to refresh against, so a refresh always fails.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String token;
    private final Set<String> permissions;
    private final Date expires;
    private final Date dataAccessExpirationTime;

    public AccessToken(String token, Set<String> permissions, Date expires, Date dataAccessExpirationTime) {
        this.token = token;
        this.permissions = permissions;
        this.expires = expires;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        System.out.println("Facebook setCurrentAccessToken " + (accessToken == null ? null : accessToken.token));
        sCurrent = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        System.out.println("Facebook refreshCurrentAccessTokenAsync");
        callback.OnTokenRefreshFailed(new FacebookException("No Graph server to refresh the access token"));
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public boolean isDataAccessExpired() {
        return new Date().after(dataAccessExpirationTime);
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
