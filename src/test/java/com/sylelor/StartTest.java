/*
 * Starts the app with notify id "n42" and checks the activity and its GL view are shared with the
 * game, web view, purchase and device-info helpers, with both overlay layouts attached. A
 * cancelled photo pick must then reach the game as image callback 3 with empty data, showing
 * activity results are forwarded to GSPickers.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sylelor.android.allchess.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchJoinsTheHelpersAndForwardsResults() {
        AppActivity activity = Host.start("n42");
        assertSame(activity, GSGameInstance.getSharedInstance().getActivity());
        assertSame(activity.getGLSurfaceView(), GSGameInstance.getSharedInstance().getGLSurfaceView());
        assertSame(activity, GSWebViewLayout.getSharedInstance().getContext());
        assertTrue(GSWebViewLayout.getSharedInstance().isAttachedToWindow());
        assertTrue(GSPurchaseLayout.getInstance().isAttachedToWindow());
        assertEquals("n42", GSDeviceInfo.getNotifyID());

        GSPickers.showPhotoPicker(1, false);
        // The picker intent is answered as cancelled with no data.
        Shadows.shadowOf(activity).receiveResult(
                Shadows.shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Host.settle();
        assertTrue(Host.called("GSPickers.nativeImageCallback(3, \"\")"));
    }
}
