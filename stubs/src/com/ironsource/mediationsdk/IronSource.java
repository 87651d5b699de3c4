// Stand-in for the ironSource SDK over its ad network, which can't be had here. After init a
// placeholder rewarded ad is ready, as with a network that fills; a show plays it through the
// listener (opened, started, rewarded, ended, closed), and the next one is ready at once. The
// no-fill path (no ad available, a show fails with "no ads to show") is reached only through a
// test's own call to setRewardedVideoAvailable(false).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    private static RewardedVideoListener sListener;
    private static boolean sInitialized;
    private static boolean sAvailable;

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        System.out.println("IronSource setRewardedVideoListener");
        sListener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        System.out.println("IronSource init " + appKey);
        sInitialized = true;
        sAvailable = true;
        if (sListener != null) {
            sListener.onRewardedVideoAvailabilityChanged(sAvailable);
        }
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        System.out.println("IronSource shouldTrackNetworkState " + track);
    }

    public static boolean isRewardedVideoAvailable() {
        System.out.println("IronSource isRewardedVideoAvailable " + (sInitialized && sAvailable));
        return sInitialized && sAvailable;
    }

    public static void setRewardedVideoAvailable(boolean available) {
        sAvailable = available;
        if (sInitialized && sListener != null) {
            sListener.onRewardedVideoAvailabilityChanged(available);
        }
    }

    public static void showRewardedVideo() {
        System.out.println("IronSource showRewardedVideo");
        if (!isRewardedVideoAvailable()) {
            sListener.onRewardedVideoAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
            return;
        }
        sListener.onRewardedVideoAdOpened();
        sListener.onRewardedVideoAdStarted();
        sListener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
        sListener.onRewardedVideoAdEnded();
        sListener.onRewardedVideoAdClosed();
        sListener.onRewardedVideoAvailabilityChanged(true);
    }

    public static void onResume(Activity activity) {
        System.out.println("IronSource onResume");
    }

    public static void onPause(Activity activity) {
        System.out.println("IronSource onPause");
    }
}
