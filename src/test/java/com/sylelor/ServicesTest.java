/*
 * Checks that the game-facing helpers pass data on to the analytics, crash-reporting, Facebook
 * login and IronSource rewarded-video classes used here, each of which records what it receives in
 * public fields the tests read back. Helpers are invoked directly or reflectively through Host,
 * and every call back into the game is checked as the text recorded in Natives.calls. Login runs
 * through a real activity-for-result round trip on the started AppActivity, with the outcome
 * chosen by the extras of the returned intent.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.sylelor.android.allchess.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import stubs.Natives;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void analyticsEventsReachTheService() {
        Host.start();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(null);
        // Cleared so only the events logged in this test are compared.
        analytics.events.clear();
        GSFirebaseAnalytics.logEvent("level_up", new String[] {"level"}, new String[] {"3"});
        // Two keys but one value: the expected list has no "short" event, so an event whose key
        // and value arrays differ in length is not logged.
        GSFirebaseAnalytics.logEvent("short", new String[] {"a", "b"}, new String[] {"1"});
        // The purchase JSON is expected to become an ecommerce_purchase event with content_id
        // renamed to transaction_id and the other fields kept.
        Host.call(GSFirebaseAnalytics.class, "logEventPurchase", new Class<?>[] {String.class},
                "{\"value\":\"1.99\",\"content_type\":\"gem\",\"content_id\":\"T9\",\"currency\":\"USD\"}");
        assertEquals("[level_up {level=3}, ecommerce_purchase {content_type=gem, currency=USD, transaction_id=T9, value=1.99}]",
                analytics.events.toString());
    }

    @Test
    public void crashReportsGetKeysUserLogAndErrors() {
        // The host is not started here, so these helper calls are expected to work without an
        // activity.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Host.call(GSFirebaseCrashlytics.class, "setBool", new Class<?>[] {String.class, boolean.class}, "vip", true);
        Host.call(GSFirebaseCrashlytics.class, "setFloat", new Class<?>[] {String.class, float.class}, "f", 1.5f);
        Host.call(GSFirebaseCrashlytics.class, "setInt", new Class<?>[] {String.class, int.class}, "i", 3);
        Host.call(GSFirebaseCrashlytics.class, "setString", new Class<?>[] {String.class, String.class}, "stage", "2");
        Host.call(GSFirebaseCrashlytics.class, "setUserID", new Class<?>[] {String.class}, "u1");
        Host.call(GSFirebaseCrashlytics.class, "log", new Class<?>[] {String.class}, "hello");
        Host.call(GSFirebaseCrashlytics.class, "recordErrorException", new Class<?>[] {String.class}, "boom");
        // Keys appear in the order they were set, with each typed value rendered as its Java text.
        assertEquals("{vip=true, f=1.5, i=3, stage=2}", crashlytics.keys.toString());
        assertEquals("u1", crashlytics.userId);
        assertTrue(crashlytics.logs.contains("hello"));
        // The message passed to recordErrorException is expected on the last recorded exception.
        assertEquals("boom", crashlytics.exceptions.get(crashlytics.exceptions.size() - 1).getMessage());
    }

    /**
     * Starts a login, takes the activity started for result, checks it used the login request
     * code, then feeds back the given result code and intent so the login result is handled.
     */
    private static void loginReturns(AppActivity activity, int resultCode, Intent data) {
        GSFacebook.login("email,public_profile");
        Host.settle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        Host.settle();
    }

    @Test
    public void facebookLoginGivesTokenErrorOrCancel() {
        AppActivity activity = Host.start();
        loginReturns(activity, Activity.RESULT_OK, new Intent().putExtra("token", "T1").putExtra("permissions", "email,public_profile"));
        // For a token the callback carries token, permissions and a final 0; a cancel gives empty
        // strings and 2; an error puts its message first with 1.
        assertTrue(Host.called("GSFacebook.nativeLoginResult(\"T1\", \"email,public_profile\", 0)"));
        assertEquals("T1", GSFacebook.getAccessToken());
        loginReturns(activity, Activity.RESULT_CANCELED, null);
        assertTrue(Host.called("GSFacebook.nativeLoginResult(\"\", \"\", 2)"));
        loginReturns(activity, Activity.RESULT_OK, new Intent().putExtra("error", "Bad"));
        assertTrue(Host.called("GSFacebook.nativeLoginResult(\"Bad\", \"\", 1)"));
        GSFacebook.logout();
        Host.settle();
        // After logout the token getter returns an empty string, not null.
        assertEquals("", GSFacebook.getAccessToken());
    }

    @Test
    public void anExpiredTokenFailsToRefreshAndLogsOut() {
        AppActivity activity = Host.start();
        loginReturns(activity, Activity.RESULT_OK, new Intent().putExtra("token", "T2").putExtra("expires", "1000"));
        // With this expiry extra the login is expected to yield exactly one callback, ending with
        // an empty string and 1, and to leave no current access token.
        assertEquals(Natives.calls.toString(), 1, Natives.calls.size());
        assertTrue(Natives.calls.get(0).endsWith(", \"\", 1)"));
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void rewardedVideoWithoutAnAdFails() {
        Host.start();
        GSIronSource.init("key");
        // Availability is switched off after init but before settle, so the helper ends up
        // reporting no rewarded video.
        IronSource.setRewardedVideoAvailable(false);
        Host.settle();
        assertFalse(GSIronSource.getHaveRewardedVideo());
        GSIronSource.showRewardedVideo();
        Host.settle();
        // The expected callback codes follow one another in this order, the last one with 509.
        assertEquals("[GSIronSource.ironSourceCallback(2, -1), GSIronSource.ironSourceCallback(1, -1), GSIronSource.ironSourceCallback(3, 509)]", Natives.calls.toString());
    }

    @Test
    public void rewardedVideoPaysOnceOnClose() {
        Host.start();
        GSIronSource.init("key");
        Host.settle();
        assertTrue(GSIronSource.getHaveRewardedVideo());
        Natives.calls.clear();
        GSIronSource.showRewardedVideo();
        Host.settle();
        // The code 6 callback must appear exactly once during a show.
        assertEquals(Collections.frequency(Natives.calls, "GSIronSource.ironSourceCallback(6, -1)"), 1);
        assertEquals("[GSIronSource.ironSourceCallback(4, -1), GSIronSource.ironSourceCallback(6, -1), GSIronSource.ironSourceCallback(2, -1)]",
                Natives.calls.toString());

        // A fresh listener is driven directly: opening and closing give codes 5 and 7, and rewards
        // arriving afterwards, with a placement or null, add no callback.
        GSIronSource listener = new GSIronSource();
        Natives.calls.clear();
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdClosed();
        listener.onRewardedVideoAdRewarded(new Placement("p", "coin", 1));
        listener.onRewardedVideoAdRewarded(null);
        Host.settle();
        assertEquals("[GSIronSource.ironSourceCallback(5, -1), GSIronSource.ironSourceCallback(7, -1)]", Natives.calls.toString());
    }
}
