// Stand-in for the Facebook SDK (sign-in service, not served here). Login starts the SDK's
// login activity for a result under the SDK's own request code; that activity's result
// (extras "token", "permissions", "expires" in ms, "data_access_expires" in ms, or "error")
// reaches the registered callback through CallbackManager, as with the real SDK.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final long SIXTY_DAYS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager sInstance;

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        System.out.println("Facebook registerCallback");
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra("error");
                String token = data == null ? null : data.getStringExtra("token");
                if (resultCode == Activity.RESULT_CANCELED || (error == null && token == null)) {
                    callback.onCancel();
                } else if (error != null) {
                    callback.onError(new FacebookException(error));
                } else {
                    String permissions = data.getStringExtra("permissions");
                    Set<String> granted = new LinkedHashSet<>(
                            TextUtils.isEmpty(permissions) ? Arrays.<String>asList() : Arrays.asList(permissions.split(",")));
                    long now = System.currentTimeMillis();
                    Date expires = new Date(millis(data, "expires", now + SIXTY_DAYS));
                    Date dataAccess = new Date(millis(data, "data_access_expires", now + SIXTY_DAYS));
                    AccessToken accessToken = new AccessToken(token, granted, expires, dataAccess);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken, granted));
                }
                return true;
            }
        });
    }

    private static long millis(Intent data, String key, long fallback) {
        String value = data.getStringExtra(key);
        return value == null ? fallback : Long.parseLong(value);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        System.out.println("Facebook logInWithReadPermissions " + permissions);
        Intent intent = new Intent().setClassName(activity, "com.facebook.FacebookActivity")
                .putExtra("permissions", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void reauthorizeDataAccess(Activity activity) {
        System.out.println("Facebook reauthorizeDataAccess");
        AccessToken current = AccessToken.getCurrentAccessToken();
        logInWithReadPermissions(activity, current == null ? Arrays.<String>asList() : current.getPermissions());
    }

    public void logOut() {
        System.out.println("Facebook logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}
