/*
 * Tests local and push notifications under Robolectric. A local HTTP server on a free loopback
 * port serves an 8x8 PNG, so image notifications have something to fetch. Alarms set by GSNotify
 * and GSLocalNotification are read from the shadow AlarmManager and fired by hand, by passing
 * their saved intent to a new GSLocalNotification. Pushes are built as RemoteMessage bundles and
 * fed to a created GSFCMMessage service. posted waits through Host.waitFor until the notification
 * appears.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sylelor.android.allchess.AppActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Port 0 asks the system for any free port; picture() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The image is made and PNG-compressed on each request, so every fetch gets a valid
            // body sent with its exact length.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The server stops with no delay so the port is freed between tests.
        server.stop(0);
    }

    private String picture() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    private static String notify(int id, String extra) {
        // Builds the JSON both GSNotify calls take, with empty image, sound and icon fields. extra
        // supplies the timing keys and must start with a comma, e.g. notify(5, ",\"interval\":0")
        // ends with "icon":"","interval":0}.
        return "{\"id\":" + id + ",\"msg\":\"Come back\",\"bg\":\"\",\"big\":\"\",\"sound\":\"\",\"icon\":\"\"" + extra + "}";
    }

    private Notification posted(int id) {
        Host.waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    private Intent fireNextAlarm() {
        // The alarm's saved PendingIntent intent is delivered to a new receiver, just as the alarm
        // would deliver it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new GSLocalNotification().onReceive(app, intent);
        return intent;
    }

    @Test
    public void scheduleNotifySetsAnAlarmForTheReceiver() {
        GSGameInstance.getSharedInstance().init(null, app);
        long before = System.currentTimeMillis();
        // trigger is in seconds, so 60 gives an alarm 60000 ms after now, with 2 s allowed for the
        // run. The notification id becomes the PendingIntent request code.
        GSNotify.scheduleNotify(notify(5, ",\"trigger\":60,\"interval\":0"));
        assertEquals(1, scheduled().size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled().get(0);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GSLocalNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals("Come back", intent.getStringExtra("msg"));
        assertEquals(5, shadowOf(alarm.operation).getRequestCode());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60000) < 2000);
        assertEquals(0, alarm.getIntervalMs());

        // Without a trigger key no alarm is added, so the count stays at one.
        GSNotify.scheduleNotify(notify(6, ",\"interval\":0"));
        assertEquals(1, scheduled().size());
    }

    @Test
    public void scheduleRepeatsAtAFixedTimeAndCancelsEitherKind() {
        GSGameInstance.getSharedInstance().init(null, app);
        GSNotify.scheduleNotify(notify(5, ",\"trigger\":60,\"interval\":3600"));
        // interval is also in seconds: 3600 becomes a repeat of 3600000 ms.
        assertEquals(3600000, scheduled().get(0).getIntervalMs());
        GSNotify.scheduleNotify(notify(5, ",\"trigger\":120,\"interval\":0"));
        // The same id gives the same request code, so the new PendingIntent matches the old one
        // and its alarm replaces the old alarm.
        assertEquals("rescheduling an id replaces its alarm", 1, scheduled().size());

        // date 1 with hour 9 and minute 30 sets the alarm for 9:30 tomorrow, which is checked
        // below on the alarm with request code 9.
        GSNotify.scheduleFixNotify(notify(9, ",\"date\":1,\"hour\":9,\"minute\":30,\"interval\":0"));
        assertEquals(2, scheduled().size());
        Calendar at = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) {
            if (shadowOf(alarm.operation).getRequestCode() == 9) {
                at.setTimeInMillis(alarm.getTriggerAtMs());
            }
        }
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // cancelNotify takes the id as text and removes alarms of either kind.
        GSNotify.cancelNotify("9");
        GSNotify.cancelNotify("5");
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void alarmNotifyCarriesTheSerialAndIsRemoved() {
        GSGameInstance.getSharedInstance().init(null, app);
        // Index 1 of the array, the serial, goes out as both the serial and notify_id extras, and
        // index 5 goes out as icon_img.
        GSLocalNotification.makeAlarmNotify(new String[] {"Hi", "7", "", "", "", "http://icon"}, 30);
        Intent intent = shadowOf(scheduled().get(0).operation).getSavedIntent();
        assertEquals("7", intent.getStringExtra("serial"));
        assertEquals("7", intent.getStringExtra("notify_id"));
        assertEquals("http://icon", intent.getStringExtra("icon_img"));
        GSLocalNotification.removeAlarmNotify("7");
        assertTrue(scheduled().isEmpty());

        // A serial that doesn't parse as a number schedules nothing; this array also has no sixth
        // entry.
        GSLocalNotification.makeAlarmNotify(new String[] {"Hi", "not a number", "", "", ""}, 30);
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void alarmPostsTheNotificationThatOpensTheApp() {
        Host.start();
        GSLocalNotification.makeAlarmNotify(new String[] {"Your move", "7", "", "", ""}, 30);
        fireNextAlarm();
        Notification n = posted(7);
        // The notification goes on the app's channel, with the app name as title, the message as
        // text, the default small icon, and a tap that opens the app with the serial as its notify
        // id.
        assertEquals("sylelor_channel_id", n.getChannelId());
        assertEquals("All Chess", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your move", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification_default, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertEquals("7", tap.getStringExtra("GCM_NOTIFY_ID"));
    }

    @Test
    public void imagesGiveTheBigPictureOrTheCustomView() {
        Host.start();
        // With both bg and big set, the big picture style is used and there is no custom view.
        GSNotify.scheduleNotify("{\"id\":1,\"msg\":\"Big\",\"bg\":\"" + picture() + "\",\"big\":\"" + picture()
                + "\",\"sound\":\"\",\"icon\":\"\",\"trigger\":1,\"interval\":0}");
        fireNextAlarm();
        // Posted under id 0, not under the JSON id 1.
        Notification big = posted(0);
        assertNotNull(big.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNull(big.contentView);
        // Cleared so that the next posted(0) waits for the new notification, not this one.
        notifications.cancelAll();

        // With only bg set, the notification uses the fcm_remoteview custom layout.
        GSNotify.scheduleNotify("{\"id\":1,\"msg\":\"Custom\",\"bg\":\"" + picture() + "\",\"big\":\"\",\"sound\":\"\",\"icon\":\"\",\"trigger\":1,\"interval\":0}");
        fireNextAlarm();
        Notification custom = posted(0);
        assertEquals(R.layout.fcm_remoteview, custom.contentView.getLayoutId());
        notifications.cancelAll();

        // big points to a path the server doesn't serve, so that fetch fails, yet the text is
        // still posted.
        GSNotify.scheduleNotify("{\"id\":1,\"msg\":\"No picture\",\"bg\":\"\",\"big\":\"" + picture().replace("pic", "gone")
                + "\",\"sound\":\"\",\"icon\":\"\",\"trigger\":1,\"interval\":0}");
        fireNextAlarm();
        assertEquals("an image that can't be fetched is left out", "No picture",
                posted(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void switchedOffOrBlankPostsNothing() {
        Host.start();
        // UserDefaultNotify set to false in these preferences silences both the alarm receiver and
        // the push service.
        app.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("UserDefaultNotify", false).commit();
        Intent intent = new Intent(app, GSLocalNotification.class).putExtra("msg", "Hi").putExtra("serial", "1");
        new GSLocalNotification().onReceive(app, intent);
        push("{\"msg\":\"Hi\",\"serial\":\"2\"}");
        // Once the switch is cleared, blank or whitespace-only messages still post nothing; only
        // serial 5 shows, so exactly one notification exists.
        app.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE).edit().clear().commit();
        new GSLocalNotification().onReceive(app, intent.putExtra("msg", "   ").putExtra("serial", "3"));
        push("{\"msg\":\" \",\"serial\":\"4\"}");
        push("{\"msg\":\"Shown\",\"serial\":\"5\"}");
        posted(5);
        assertEquals(1, shadowOf(notifications).size());
    }

    private void push(String json) {
        // Each JSON value is copied as a string into the bundle from which RemoteMessage reads its
        // data.
        Bundle data = new Bundle();
        try {
            org.json.JSONObject object = new org.json.JSONObject(json);
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putString(key, object.getString(key));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        // The service is created through Robolectric so that it has a context, then handed the
        // message directly.
        Robolectric.buildService(GSFCMMessage.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushPostsTheNotificationAndALinkOpensIt() {
        Host.start();
        // A GGLink makes the tap open that link with ACTION_VIEW instead of the app; notify_id
        // travels as GCM_NOTIFY_ID.
        push("{\"msg\":\"Hello\",\"serial\":\"3\",\"GGLink\":\"https://example.com/x\",\"notify_id\":\"77\"}");
        Notification n = posted(3);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/x", tap.getDataString());
        assertEquals("77", tap.getStringExtra("GCM_NOTIFY_ID"));
    }

    @Test
    public void onlyAnAppInFrontSkipsTheNotification() {
        Host.start();
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's task is on top but its process is only cached, so pushes and alarms still
        // post.
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.baseActivity = own.topActivity = new ComponentName(app, AppActivity.class);
        shadowOf(activities).setTasks(List.of(own));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activities).setProcesses(List.of(process));
        push("{\"msg\":\"Your turn\",\"serial\":\"6\"}");
        GSLocalNotification.makeAlarmNotify(new String[] {"Your move", "7", "", "", ""}, 30);
        fireNextAlarm();
        posted(6);
        posted(7);

        // Once the process is in the foreground, a push posts nothing.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        push("{\"msg\":\"Seen\",\"serial\":\"8\"}");
        assertNull(shadowOf(notifications).getNotification(8));
    }

    @Test
    public void topicsSubscribeOnlyWithValidNames() {
        // regiestTopic subscribes only names that pass its check; the space and the ! make the
        // second name fail.
        GSFCMMessage.regiestTopic("news");
        GSFCMMessage.regiestTopic("bad topic!");
        Host.settle();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("bad topic!"));
        // subscribeToTopic itself fails for a topic name of 901 characters.
        assertFalse(FirebaseMessaging.getInstance().subscribeToTopic(new String(new char[901]).replace('\0', 'a')).isSuccessful());
    }

    @Test
    public void pushTokenArrivesAfterStart() {
        // With the token emptied and only init run, the fetch gives nothing yet; after a launch
        // the token is set, 32 characters here.
        Host.setStatic(GSDeviceInfo.class, "sPushNotifyToken", "");
        GSGameInstance.getSharedInstance().init(null, app);
        GSDeviceInfo.fetchFCMPushNotifyToken();
        assertEquals("", GSDeviceInfo.getPushNotifyToken());
        Host.start();
        assertEquals(32, GSDeviceInfo.getPushNotifyToken().length());
    }
}
