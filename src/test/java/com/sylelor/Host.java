/*
 * Drives the app from tests the way the system would. start clears what earlier tests left behind,
 * launches AppActivity from the package's launch intent and settles. settle, waitFor and pageSays
 * hand control to the main looper and the GL thread. The remaining methods reach private statics
 * and methods by reflection and wrap reflection errors as IllegalStateException.
 */
package com.sylelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.sylelor.android.allchess.AppActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Natives;

/** The test's side of the host: launches the app as Android would and lets its threads run. */
public class Host {
    public static AppActivity start() {
        return start(null);
    }

    public static AppActivity start(String notifyId) {
        // Recorded native calls, evaluated scripts, the billing store and the GSPurchase singleton
        // are reset, so no state carries over from an earlier test.
        Natives.calls.clear();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        BillingClient.resetStore();
        setStatic(GSPurchase.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // The package's own launch intent gives the activity the action and category Android would
        // use; a notify id rides along as the GCM_NOTIFY_ID extra that AppActivity reads.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (notifyId != null) {
            launch.putExtra("GCM_NOTIFY_ID", notifyId);
        }
        // setup takes the activity through create, start, resume and visible, so onCreate and
        // onResume have both run before settling.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and the GL thread until both are idle. */
    public static void settle() {
        // Three rounds are run because work on one thread can post work to the other. Each round
        // idles the main looper, then queues a task on the GL thread and waits for it to count
        // down.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch gl = new CountDownLatch(1);
            GSGameInstance.getSharedInstance().runOnGLThread(gl::countDown);
            try {
                gl.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Settles until the condition holds (work on other threads), failing after some 500 tries.
     * Robolectric's clock stands still, so the tries are counted.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int tries = 0; ; tries++) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            // With a 20 ms sleep per try, 500 tries allow about ten seconds of real time on top of
            // the settles.
            if (tries > 500) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The page's script calls godgame.runOnAndroidJavaScript(json). */
    public static void pageSays(android.webkit.WebView page, String json) {
        try {
            // The page's interface is registered under the name godgame; its method is looked up
            // and made accessible by reflection, then the page's work is settled.
            Object bridge = shadowOf(page).getJavascriptInterface("godgame");
            java.lang.reflect.Method method = bridge.getClass().getDeclaredMethod("runOnAndroidJavaScript", String.class);
            method.setAccessible(true);
            method.invoke(bridge, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    public static boolean called(String call) {
        return Natives.calls.contains(call);
    }

    public static Object getStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object call(Class<?> cls, String name, Class<?>[] types, Object... args) {
        try {
            java.lang.reflect.Method method = cls.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The thrown exception is unwrapped so the failure shows the invoked method's own
            // error.
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
