/*
 * Runs GSDeviceInfo and its neighbours under Robolectric against the launched app. Most tests
 * start the app through Host.start, so the activity has set up the shared instance. They then
 * check device facts, store flags, the UUID and its cache, the install referrer, a native alert
 * and the backup agent. Private members are reached through Host's reflection helpers.
 * forgetCachedId clears the in-memory UUID, so each read goes back to preferences or the
 * fingerprint.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void factsComeFromTheDevice() throws Exception {
        // The launch gives GSDeviceInfo the context it reads its facts from.
        Host.start();
        assertEquals("com.sylelor.android.allchess", GSDeviceInfo.getBundleID());
        assertEquals("1.0", GSDeviceInfo.getGameVersion());
        // In the default English US locale, getCountry gives only the language and getCountryCode
        // gives the region, unlike the Chinese cases below, where the region is part of the
        // country string.
        assertEquals("en", GSDeviceInfo.getCountry());
        assertEquals("US", GSDeviceInfo.getCountryCode());
        assertFalse(GSDeviceInfo.getDeviceName().contains(" "));
        assertEquals(35, GSDeviceInfo.getSDKVersion());
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line of /proc/meminfo is MemTotal in kB, which splits on whitespace into
            // label, number and unit. Dividing by 1024 gives MB, e.g. 16384000 kB gives 16000.
            assertEquals(Long.parseLong(meminfo.readLine().split("\\s+")[1]) / 1024, GSDeviceInfo.getTotalMemory());
        }
        // The answer has one digit per package, in order: the app itself is installed and gives 1,
        // the other package gives 0, hence "10". The array is cast to Object so that varargs
        // passes it as one argument instead of spreading it.
        assertEquals("10", Host.call(GSDeviceInfo.class, "getInstalledGamesfaGames", new Class<?>[] {Object.class},
                (Object) new String[] {"com.sylelor.android.allchess", "com.example.none"}));
        assertEquals(Boolean.TRUE, Host.call(GSDeviceInfo.class, "checkInternetConnection", new Class<?>[0]));
        assertEquals("AndroidPhone", Host.call(GSDeviceInfo.class, "getDevice", new Class<?>[0]));
        // A plain install has no installer and no store meta-data, so all three store checks are
        // off.
        assertFalse(GSDeviceInfo.getEncIsDownloadFormSylelor());
        assertEquals(0, GSDeviceInfo.getEncIsDownloadFromThirdStore());
        assertFalse(GSDeviceInfo.checkIsDownloadFromGooglePlay());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseIsTold() {
        // Simplified Chinese gives the language and region joined by an underscore.
        assertEquals("zh_CN", GSDeviceInfo.getCountry());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void otherChineseIsTraditional() {
        assertEquals("zh_TW", GSDeviceInfo.getCountry());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void aLargeScreenIsAPad() {
        // A screen of 1280x800 dp at mdpi counts as a pad.
        assertTrue(GSDeviceInfo.isPad(app));
    }

    @Test
    public void storeFlagsComeFromInstallerAndMetaData() {
        Host.start();
        // The Play Store's installer package name turns on the Google Play check.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The meta-data is changed on the package info the shadow package manager keeps, so
        // GSDeviceInfo sees it on its next read.
        info.applicationInfo.metaData.putInt("IsAPKDownloadFromSylelorEnc", 1);
        info.applicationInfo.metaData.putInt("IsThirdStore", 2);
        assertTrue(GSDeviceInfo.checkIsDownloadFromGooglePlay());
        assertTrue(GSDeviceInfo.getEncIsDownloadFormSylelor());
        assertEquals(2, GSDeviceInfo.getEncIsDownloadFromThirdStore());
        // With no meta-data bundle at all, both flags fall back to false and 0 instead of failing.
        info.applicationInfo.metaData = null;
        assertFalse(GSDeviceInfo.getEncIsDownloadFormSylelor());
        assertEquals(0, GSDeviceInfo.getEncIsDownloadFromThirdStore());
    }

    private static void forgetCachedId() {
        // An empty id with a null type makes the next getUUID work the id out again.
        Host.setStatic(GSDeviceInfo.class, "sUUID", "");
        Host.setStatic(GSDeviceInfo.class, "sUUIDType", null);
    }

    @Test
    public void uuidComesFromTheFingerprintAndIsKept() {
        Host.start();
        // The fingerprint device id is filled in off the main thread after launch, so the test
        // waits until it is set.
        Host.waitFor(() -> !((String) Host.getStatic(GSDeviceInfo.class, "sDeviceID")).isEmpty());
        String deviceId = (String) Host.getStatic(GSDeviceInfo.class, "sDeviceID");
        forgetCachedId();
        // Preferences are cleared so the UUID must be derived, not read back.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        String uuid = GSDeviceInfo.getUUID();
        // The UUID is derived as a name-based UUID of the device id's bytes, so the same device id
        // always gives the same UUID.
        assertEquals(UUID.nameUUIDFromBytes(deviceId.getBytes()).toString(), uuid);
        assertEquals(uuid, GSDeviceInfo.getUUID());
        assertEquals(uuid, GSDeviceInfo.getAnotherUUID());
        // Once the cache is cleared again, the same UUID comes back still marked FINGERPRINT, and
        // it is found stored under uuid in the package preferences.
        forgetCachedId();
        assertEquals("FINGERPRINT", GSDeviceInfo.getUUIDType());
        assertEquals(uuid, GSDeviceInfo.getUUID());
        assertEquals(uuid, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("uuid", null));
    }

    @Test
    public void uuidIsRandomBeforeTheFingerprint() {
        // Only init runs, with no launch, and sDeviceID is emptied below, so no fingerprint is
        // available.
        GSGameInstance.getSharedInstance().init(null, app);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        forgetCachedId();
        Host.setStatic(GSDeviceInfo.class, "sDeviceID", "");
        String first = GSDeviceInfo.getUUID();
        assertEquals("RND", GSDeviceInfo.getUUIDType());
        // With no fingerprint and nothing stored, each fresh derivation gives a new random UUID.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        forgetCachedId();
        assertNotEquals(first, GSDeviceInfo.getUUID());
    }

    /**
     * Receiver named in GSInstallReferrer's meta-data; it records the intent forwarded to it.
     */
    public static class ForwardReceiver extends BroadcastReceiver {
        static Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    @Test
    public void referrerBroadcastIsStoredAndForwarded() {
        Host.start();
        // The forward targets go into the referrer receiver's meta-data. One names ForwardReceiver
        // directly; the other names a library class whose build number decides which of its
        // receivers gets the broadcast.
        for (ActivityInfo receiver : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers) {
            if (receiver.name.equals(GSInstallReferrer.class.getName())) {
                receiver.metaData = new Bundle();
                receiver.metaData.putString("forward.test", ForwardReceiver.class.getName());
                receiver.metaData.putString("forward.af", com.appsflyer.AppsFlyerLib.class.getName());
            }
        }
        // The referrer is URL-encoded; decoded, it holds utm_source and enc pairs plus a bare x.
        // The test expects exactly two values from the pairs, while the raw string is stored as
        // sent.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26enc%3Dabc%26x"));
        Host.settle();
        assertEquals("utm_source%3Dads%26enc%3Dabc%26x", GSInstallReferrer.getInstallReferrerString(app));
        assertEquals(2, GSInstallReferrer.getInstallReferrerValues(app).size());
        assertEquals("ads", GSInstallReferrer.getInstallReferrerValues(app).get("utm_source"));
        // The enc value from the referrer becomes the enc token.
        assertEquals("abc", GSDeviceInfo.getEncToken());
        assertEquals("com.android.vending.INSTALL_REFERRER", ForwardReceiver.received.getAction());
        assertEquals("build 4.10 goes to the single receiver", "com.android.vending.INSTALL_REFERRER",
                com.appsflyer.SingleInstallBroadcastReceiver.received.getAction());
    }

    @Test
    public void nativeAlertReportsTheButtonPressed() {
        Host.start();
        // The empty third label gives no neutral button. The 4 comes back in alertDidDismiss
        // together with -2, the value of AlertDialog.BUTTON_NEGATIVE.
        GSDeviceInfo.showNativeAlert("T", "M", "OK", "Retry", "", 4);
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle().toString());
        assertEquals("M", shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        // Back press leaves the dialog open, so a button has to be chosen.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        assertTrue(Host.called("GSDeviceInfo.alertDidDismiss(4, -2)"));
    }

    @Test
    public void backupAgentHoldsThePackagePreferences() throws Exception {
        Host.start();
        // The agent's helpers are private to the backup framework, so reflection digs out the
        // SharedPreferences helper registered under the package name plus .key and reads its list
        // of files.
        GSSharePrefBackUpHelper agent = Robolectric.buildBackupAgent(GSSharePrefBackUpHelper.class).create().get();
        Object dispatcher = android.app.backup.BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
        java.lang.reflect.Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        Object helper = ((java.util.Map<?, ?>) helpers.get(dispatcher)).get(app.getPackageName() + ".key");
        java.lang.reflect.Field groups = android.app.backup.SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        groups.setAccessible(true);
        String[] files = (String[]) groups.get(helper);
        // Exactly one preferences file is backed up, and it holds the same uuid that getUUID
        // gives.
        assertEquals(1, files.length);
        forgetCachedId();
        assertEquals(GSDeviceInfo.getUUID(), app.getSharedPreferences(files[0], Context.MODE_PRIVATE).getString("uuid", null));
    }
}
