/*
 * Hosts the Cocos2d-x game activity and wires the game's Java helpers into its lifecycle. onCreate
 * registers the activity with the shared GSGameInstance and hands it the GL view. It then stacks
 * the web view and purchase layouts over the engine's frame layout and starts the device id,
 * social, analytics and push token helpers. Later lifecycle calls are passed on: resume and pause
 * reach the ad helper and both layouts, activity results go to three helpers, and permission
 * results pass through EasyPermissions to GSOpenApp.
 */
package com.sylelor.android.allchess;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSFacebook;
import com.sylelor.GSFirebaseAnalytics;
import com.sylelor.GSGameInstance;
import com.sylelor.GSIronSource;
import com.sylelor.GSOpenApp;
import com.sylelor.GSPickers;
import com.sylelor.GSPurchase;
import com.sylelor.GSPurchaseLayout;
import com.sylelor.GSWebViewLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The game's launcher activity: joins the helpers to the engine's activity.
 */
public class AppActivity extends Cocos2dxActivity implements EasyPermissions.PermissionCallbacks {
    private GSWebViewLayout mWebViewLayout;
    private GSPurchaseLayout mPurchaseLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as both the activity and the context of the shared instance. It is
        // set before any helper below runs, so code that reads the shared instance, as
        // GSFileUtility and GodGameIabHelper do, finds it.
        GSGameInstance.getSharedInstance().init(this, this);
        GSGameInstance.getSharedInstance().setGLSurfaceView(getGLSurfaceView());

        mWebViewLayout = new GSWebViewLayout(this);
        // Each layout is added after the engine's view, so it draws above it in the frame layout;
        // the purchase layout, added last, lies on top.
        mFrameLayout.addView(mWebViewLayout);
        mPurchaseLayout = new GSPurchaseLayout(this);
        mFrameLayout.addView(mPurchaseLayout);

        GSDeviceInfo.initDeviceID(this);
        GSFacebook.init();
        GSFirebaseAnalytics.start();
        GSDeviceInfo.fetchFCMPushNotifyToken();
        // A launch from a notification tap carries the notify id as an extra; onNewIntent reads it
        // again when the running activity is reopened by a tap.
        readNotifyID(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readNotifyID(intent);
    }

    private void readNotifyID(Intent intent) {
        String notifyID = intent.getStringExtra("GCM_NOTIFY_ID");
        // When the extra is absent, the notify id already stored is left as it was.
        if (notifyID != null) {
            GSDeviceInfo.setNotifyID(notifyID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GSIronSource.onResume(this);
        mWebViewLayout.onResume();
        mPurchaseLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GSIronSource.onPause(this);
        mWebViewLayout.onPause();
        mPurchaseLayout.onPause();
    }

    @Override
    protected void onDestroy() {
        // Lets the purchase helper release its resources while the activity still exists, before
        // super.onDestroy.
        GSPurchase.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three helpers along with its request code, by which each can
        // tell whose it is.
        GSPickers.onActivityResult(requestCode, resultCode, data);
        GSFacebook.onActivityResult(requestCode, resultCode, data);
        GSOpenApp.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw results into the onPermissionsGranted and
        // onPermissionsDenied calls below, with this activity as the callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        GSOpenApp.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        GSOpenApp.onPermissionsDenied(requestCode, perms);
    }
}
