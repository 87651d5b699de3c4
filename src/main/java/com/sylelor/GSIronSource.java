/*
 * Connects the rewarded-video ad SDK to native game code. init and showRewardedVideo run their SDK
 * calls on the UI thread. getHaveRewardedVideo blocks its caller until the UI thread answers. Each
 * listener callback becomes an enum ordinal plus an error code, which is passed to the native
 * ironSourceCallback on the GL thread. The listener created in init keeps an open flag and a
 * pending reward, so a reward that arrives while the ad is on screen is reported only when the ad
 * closes.
 */
package com.sylelor;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class GSIronSource implements RewardedVideoListener {
    /**
     * Reward received while the ad was open. When it is non-null, the close event reports
     * CLOSE_AND_GET_AWARD, and the field is then cleared.
     */
    private Placement mPlacement = null;
    /**
     * True from the opened callback until the closed callback. It decides whether a reward is held
     * back or reported at once.
     */
    private boolean mIsADOpen = false;
    /**
     * The native side receives these constants by ordinal, so their order is the contract; for
     * example START_AD is 4. Reordering or inserting constants changes the numbers native code
     * sees.
     */
    enum GSIronSourceEnum {
        NONE,
        AD_NOT_AVAILABLE,
        AD_IS_AVAILABLE,
        FAILED_TO_START_AD,
        START_AD,
        CLOSE,
        CLOSE_AND_GET_AWARD,
        GET_AWARD_AFTER_CLOSE
    }
    /**
     * Native receiver of every event: the enum ordinal, and an SDK error code or -1 when there is
     * none.
     */
    private native static void ironSourceCallback(int type, int errorCode);
    public static void init(String apiKeyStr) {
        final Activity activity = GSGameInstance.getSharedInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The listener is registered before init, so it is in place for any callback that
                // init triggers.
                IronSource.setRewardedVideoListener(new GSIronSource());
                IronSource.init(activity,apiKeyStr, IronSource.AD_UNIT.REWARDED_VIDEO);
                IronSource.shouldTrackNetworkState(activity, true);
            }
        });
    }
    public static void showRewardedVideo() {
        final Activity activity = GSGameInstance.getSharedInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    IronSource.showRewardedVideo();
                } catch(Exception exc) {
                    callbackToC(GSIronSourceEnum.FAILED_TO_START_AD, -1);
                }
            }
        });
    }
    /**
     * Waits on the calling thread for the UI thread to run the availability check. Returns false
     * if the wait is interrupted or the check throws.
     */
    public static boolean getHaveRewardedVideo() {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();
        FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return IronSource.isRewardedVideoAvailable();
            }
        });
        // FutureTask is a Runnable, so the UI thread runs it, and get() then returns its Boolean.
        activity.runOnUiThread(future);
        try {
            return future.get();
        } catch(Exception e) {

        }
        return false;
    }
    public static void onResume(Activity activity) {
        IronSource.onResume(activity);
    }
    public static void onPause(Activity activity) {
        IronSource.onPause(activity);
    }
    private static void callbackToC(final GSIronSourceEnum code, final int error_code) {
        // Every event goes through this hop, so the native callback always runs on the GL thread
        // and never on the SDK's callback thread.
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                ironSourceCallback(code.ordinal(), error_code);
            }
        });
    }
    @Override
    public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
        if(isAvailable) {
            callbackToC(GSIronSourceEnum.AD_IS_AVAILABLE, -1);
        } else {
            callbackToC(GSIronSourceEnum.AD_NOT_AVAILABLE, -1);
        }
    }
    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        callbackToC(GSIronSourceEnum.FAILED_TO_START_AD, ironSourceError.getErrorCode());
    }
    @Override
    public void onRewardedVideoAdStarted() {
        callbackToC(GSIronSourceEnum.START_AD, -1);
    }
    @Override
    public void onRewardedVideoAdOpened() {
        // Marks the ad as on screen, so a reward that arrives before close is held back.
        mIsADOpen = true;
    }
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // Open: keep the placement for the close event. Already closed with a non-null placement:
        // report GET_AWARD_AFTER_CLOSE now. A null placement outside display sends nothing.
        if(mIsADOpen) {
            mPlacement = placement;
        } else if(placement != null) {
            callbackToC(GSIronSourceEnum.GET_AWARD_AFTER_CLOSE, -1);
        }
    }
    @Override
    public void onRewardedVideoAdClosed() {
        // Trace: opened, rewarded, closed sends only CLOSE_AND_GET_AWARD. Opened, closed, rewarded
        // sends CLOSE, then GET_AWARD_AFTER_CLOSE.
        mIsADOpen = false;
        if(mPlacement != null) {
            callbackToC(GSIronSourceEnum.CLOSE_AND_GET_AWARD, -1);
            // Cleared so the next ad's close does not report this reward again.
            mPlacement = null;
        } else {
            callbackToC(GSIronSourceEnum.CLOSE, -1);
        }
    }
    /**
     * Ended and clicked events send nothing to native code.
     */
    @Override
    public void onRewardedVideoAdEnded() {
    }
    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
    }
}
