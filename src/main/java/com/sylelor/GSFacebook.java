/*
 * Connects Facebook Login to native game code. init must run first, after GSGameInstance holds the
 * activity. It registers one callback, and the activity must pass its results to onActivityResult
 * so that callback fires. login and logout run on the UI thread. Each outcome is sent to
 * nativeLoginResult on the GL thread, with status 0 for success (token), 1 for error (message) and
 * 2 for cancel.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GSFacebook {
    /**
     * Copied from GSGameInstance.DEBUG_LOG, which is false, so Log below prints nothing.
     */
    private static final boolean DEBUG = GSGameInstance.DEBUG_LOG;

    // ------------------------------------------------------------------------
    //                           Static Fields
    // ------------------------------------------------------------------------

    private static Activity sMainActivity;

    /**
     * Created in init; onActivityResult dereferences it, so it must not be called before init.
     */
    private static CallbackManager sCallbackManager;

    // ------------------------------------------------------------------------
    //                             Native Methods
    // ------------------------------------------------------------------------
    private static native void nativeLoginResult(
            String tokenOrError, String permissions, int status);

    // ------------------------------------------------------------------------
    //                           Public Methods
    // ------------------------------------------------------------------------

    public static void init() {
        // The activity is captured once here; later login, logout and reauthorization calls keep
        // using this reference.
        sMainActivity = GSGameInstance.getSharedInstance().getActivity();
        sCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance()
                .registerCallback(
                        sCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(final LoginResult loginResult) {

                                // The result is based on the SDK's current token; the token inside
                                // loginResult stands in while the current one is still null.
                                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                if (accessToken != null) {
                                    Log(Log.DEBUG, "AccessToken ACCESS_TOKEN_KEY:" + accessToken.getToken());
                                    Log(Log.DEBUG, "AccessToken EXPIRES_IN_KEY:" + accessToken.getExpires().getTime());
                                }

                                // An expired token is refreshed asynchronously and the result goes
                                // out from the refresh callback. A refresh failure logs out and
                                // reports status 1 with the error text.
                                if (accessToken != null && accessToken.isExpired()){

                                    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                                        @Override
                                        public void OnTokenRefreshed(AccessToken accessToken) {
                                            Log(Log.DEBUG, "AccessToken OnTokenRefreshed");

                                            // Data access can lapse on its own, so the refreshed
                                            // token is checked again before it is reported.
                                            if (accessToken.isDataAccessExpired()) {
                                                LoginManager.getInstance().reauthorizeDataAccess(sMainActivity);
                                            } else {
                                                AccessToken.setCurrentAccessToken(accessToken);
                                                loginResult(accessToken.getToken(), loginResult.getRecentlyGrantedPermissions(), 0);
                                            }
                                        }

                                        @Override
                                        public void OnTokenRefreshFailed(FacebookException exception) {
                                            Log(Log.DEBUG, "AccessToken OnTokenRefreshFailed");
                                            GSFacebook.logout();
                                            loginResult(exception.getLocalizedMessage(), loginResult.getRecentlyGrantedPermissions(), 1);
                                        }
                                    });

                                } else if (accessToken != null && accessToken.isDataAccessExpired()) {
                                    // Reauthorization reports nothing now; its outcome comes back
                                    // through this same registered callback.
                                    LoginManager.getInstance().reauthorizeDataAccess(sMainActivity);
                                } else {
                                    loginResult((accessToken != null ? accessToken : loginResult.getAccessToken()).getToken(), loginResult.getRecentlyGrantedPermissions(), 0);
                                }
                            }
                            @Override
                            public void onCancel() {
                                // Cancel sends an empty token, no permissions and status 2.
                                loginResult("", null, 2);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                loginResult(exception.getLocalizedMessage(), null, 1);
                            }
                        });
    }

    /**
     * permissionString is comma-separated and not trimmed, so "email,public_profile" asks for two
     * permissions and "email, public_profile" asks for " public_profile".
     */
    public static void login(final String permissionString) {
        GSGameInstance.getSharedInstance().runOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        List<String> permissions = new ArrayList<>();
                        String[] permissionArray = permissionString.split(",");

                        for (int idx = 0; idx < permissionArray.length; ++idx) {
                            permissions.add(permissionArray[idx]);
                        }
                        LoginManager.getInstance().logInWithReadPermissions(sMainActivity, permissions);
                    }
                });
    }

    /**
     * Queued on the UI thread, so the session may still be active when this returns.
     */
    public static void logout() {
        GSGameInstance.getSharedInstance().runOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        LoginManager.getInstance().logOut();
                    }
                });
    }

    /**
     * Returns the empty string when there is no token or it has expired; no refresh is attempted.
     */
    public static String getAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            return accessToken.getToken();
        } else {
            return "";
        }
    }


    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        sCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    // ------------------------------------------------------------------------
    //                             Private Methods
    // ------------------------------------------------------------------------

    private static void loginResult(
            final String tokenOrError,
            final Set<String> permissionSet,
            final int status) {
        // runOnGLThread drops the Runnable when no GLSurfaceView is set, so no result reaches
        // native code in that case.
        GSGameInstance.getSharedInstance().runOnGLThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String permissions = "";
                        // A null permission set, as on cancel and error, is sent as an empty
                        // string; otherwise names are joined, e.g. "email,public_profile".
                        if (null != permissionSet)
                            permissions = TextUtils.join(
                                    ",", permissionSet.toArray(new String[permissionSet.size()]));
                        nativeLoginResult(tokenOrError, permissions, status);
                    }
                });
    }

    /**
     * The level argument is ignored; every message goes through Log.e under the "[GSFacebook]"
     * tag.
     */
    private static void Log(int level, final String msg) {
        if (DEBUG) {
            Log.e("[GSFacebook]", msg);
        }
    }
}
