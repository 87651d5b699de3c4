/*
 * Turns Firebase Cloud Messaging data messages into system notifications and subscribes the app to
 * topics. An incoming data payload is read by its keys. Nothing is shown if the user switched
 * notifications off in shared preferences, or if the "msg" value is missing or blank. A
 * notification appears when the app is not the foreground task, when the screen is off, or when
 * the payload carries a link. It is built on a separate thread so images can be downloaded.
 * Meanwhile the calling thread plays an optional asset sound and, if the screen is off, briefly
 * wakes it.
 */
package com.sylelor;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class GSFCMMessage extends FirebaseMessagingService
{
    /**
     * Returns at once; the subscription finishes asynchronously and its outcome is only written to
     * the debug log, never reported to the caller.
     */
    public static void regiestTopic(String pTopicName){
        FirebaseMessaging.getInstance().subscribeToTopic(pTopicName).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String msg = "message subscribed";
                if (!task.isSuccessful()) {
                    msg = "message subscribed failed";
                }
                GSGameInstance.Log(Log.DEBUG, TAG, "fcm su:"+ msg);
            }
        });
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the data map is used, so a message with an empty data map shows nothing from this
        // service.
        if(remoteMessage.getData().size() > 0) {
            sendNotification(remoteMessage.getData());
        }
    }
    private void sendNotification(Map<String, String> pData) {
        GSGameInstance.Log(Log.DEBUG, TAG, "sendNotification data:"+ pData.toString());

        final Context c = getApplicationContext();
        // "UserDefaultNotify" defaults to true, so notifications stay on until something stores
        // false under that key.
        SharedPreferences sp = c.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE);
        if(null != sp)
        {
            boolean b = sp.getBoolean("UserDefaultNotify", true);
            if(!b)
                return;
        }

        // Vibration pattern of no delay followed by 400 ms of vibration.
        long[] vibrate = new long[] { 0, 400};
        // Every payload key is optional; an absent key yields null, and each use below checks for
        // null or empty before relying on it.
        String GGLink = pData.get(INTENT_GGLINK_EXTRA);
        String serial = pData.get(INTENT_SERIAL_EXTRA);
        final String background_img = pData.get(INTENT_BACKGROUND_IMAGE_EXTRA);
        final String big_img = pData.get(INTENT_BIG_IMAGE_EXTRA);
        final String icon_img = pData.get(INTENT_ICON_IMAGE_EXTRA);
        String notify_id = pData.get(INTENT_NOTIFY_ID);
        String sound = pData.get(INTENT_SOUND_EXTRA);
        final String message = pData.get(INTENT_GGMESSAGE_EXTRA);

        final String packageName = c.getPackageName();

        boolean isAppOnTop = false;
        String topAcName = null;
        // A payload without "msg" falls through this block and shows nothing at all, just like a
        // blank one.
        if(null != message)
        {
            if(message.trim().isEmpty())
            {
                return;
            }

            try {
                ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
                // The app counts as on top only if the first task based in this package is at
                // index 0 and, since Android 5 lists the app's own tasks alone, its process is in
                // the foreground. Its top activity is kept so a tap can reopen it. Any exception
                // leaves isAppOnTop false, so a notification is shown.
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
                if (tasks != null) {
                    for (int i = 0; i < tasks.size(); i++) {
                        ActivityManager.RunningTaskInfo task = tasks.get(i);
                        if (task.baseActivity.getPackageName().equals(packageName)) {
                            ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
                            ActivityManager.getMyMemoryState(appProcess);
                            isAppOnTop = (i == 0) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                            topAcName = task.topActivity.getClassName();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                GSGameInstance.Log(Log.DEBUG, TAG, "Get isAppOnTop Exception: "+ e.getLocalizedMessage());
            }

            // The screen state is read here to choose whether to notify, and read again further
            // down before the wake lock.
            PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

            // For example, app in front, screen on and no link means no notification, no sound and
            // no wake-up. A non-empty link forces the notification even while the app is in front.
            if(!isAppOnTop || !isScreenOn || (GGLink != null && GGLink.length() > 0))
            {
                final ApplicationInfo appInfo = c.getApplicationInfo();
                // A labelRes of 0 means the label is not a string resource, so "(unknown)" becomes
                // the title and channel name.
                final String appName = (appInfo.labelRes == 0) ? UNKNOWN_STRING : c.getString(appInfo.labelRes);
                final NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel must exist before notify on Android 8+. Creating it again with the
                // same id only updates its name and description.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("sylelor_channel_id", appName, importance);
                    channel.setDescription("Sylelor Notification");
                    channel.enableVibration(true);
                    channel.enableLights(true);
                    nm.createNotificationChannel(channel);
                }

                Intent tmpIntent = null;
                // The tap target is chosen in order: the link opened with ACTION_VIEW, then the
                // activity recorded as on top of the app's task, then the package's launch intent.
                if(GGLink != null && GGLink.length() > 0)
                {
                    tmpIntent = new Intent(Intent.ACTION_VIEW);
                    tmpIntent.setData(Uri.parse(GGLink));
                }
                else if(null != topAcName)
                {
                    tmpIntent = new Intent();
                    tmpIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    tmpIntent.setClassName(packageName, topAcName);
                }
                else
                {
                    tmpIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
                    tmpIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // The id reaches the opened activity as the extra "GCM_NOTIFY_ID".
                if(notify_id != null && notify_id.length() > 0){
                    tmpIntent.putExtra("GCM_NOTIFY_ID", notify_id);
                }

                // The anonymous Runnable can only capture a final or effectively final variable,
                // hence this copy.
                final Intent notificationIntent = tmpIntent;

                // Images are downloaded, so the notification is built off the calling thread
                new Thread(new Runnable() {

                    public void run()
                    {
                        try{
                            // Everything up to nm.notify is in one try. A non-numeric serial drops
                            // the notification entirely; an image that can't be fetched is left out.
                            NotificationCompat.Builder nb = new NotificationCompat.Builder(c, "sylelor_channel_id")
                                    .setAutoCancel(true)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                    .setVibrate(vibrate)
                                    .setContentTitle(appName)
                                    .setContentText(message);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                nb.setSmallIcon(R.drawable.ic_notification_default);
                            }else{
                                nb.setSmallIcon(appInfo.icon);
                            }
                            // A missing serial gives 0, so all serial-less messages share
                            // notification id 0 and request code 0, and each replaces the previous
                            // one.
                            int serialNumber = serial != null? Integer.parseInt(serial.trim()) : 0;
                            // The serial is also the request code, so each notification keeps its
                            // own extras. FLAG_UPDATE_CURRENT gives a repeated serial the newest ones.
                            nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), appInfo.icon))
                            .setContentIntent(PendingIntent.getActivity(c, serialNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                            // Big-picture style needs Jelly Bean or later; the image is downloaded
                            // synchronously on this worker thread.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                if(null != big_img && big_img.length() > 0) {
                                    Bitmap bigImagebitmapImage = GSLocalNotification.downloadBitmap(big_img);
                                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                                    bigPictureStyle.setBigContentTitle(appName)
                                            .setSummaryText(message)
                                            .bigLargeIcon(BitmapFactory.decodeResource(getResources(), appInfo.icon))
                                            .bigPicture(bigImagebitmapImage);
                                    nb.setStyle(bigPictureStyle);
                                }
                            }



                            // The custom layout is used only when a background image is given. It
                            // repeats the title and message and shows icon_img or, without one,
                            // the app icon.
                            if(null != background_img && background_img.length() > 0){

                                RemoteViews nv = new RemoteViews(c.getPackageName(), R.layout.fcm_remoteview);
                                nv.setTextViewText(R.id.godgame_gcm_title, appName);
                                nv.setTextViewText(R.id.godgame_gcm_contextText, message);

                                Bitmap backgroundImagebitmapImage = GSLocalNotification.downloadBitmap(background_img);

                                // RemoteViews calls the named method, ImageView.setImageBitmap, on
                                // the view with this id when the notification is drawn.
                                nv.setBitmap(R.id.godgame_gcm_backgroundImage, "setImageBitmap", backgroundImagebitmapImage);

                                if(null != icon_img && icon_img.length() > 0)
                                {
                                    Bitmap iconImagebitmapImage = GSLocalNotification.downloadBitmap(icon_img);
                                    nv.setImageViewBitmap(R.id.godgame_gcm_icon, iconImagebitmapImage);
                                }
                                else
                                {
                                    nv.setImageViewResource(R.id.godgame_gcm_icon, appInfo.icon);
                                }

                                nb.setCustomContentView(nv);
                            }

                            // Posting with an id that is already showing replaces that
                            // notification instead of adding another.
                            nm.notify(serialNumber, nb.build());
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

                // The sound is an asset path and plays on the calling thread, in parallel with the
                // notification being built on the worker thread.
                if(sound != null && sound.length() > 0)
                {
                    // try-with-resources closes the asset descriptor once prepare and start have
                    // returned.
                    try (AssetFileDescriptor afd = c.getAssets().openFd(sound))
                    {
                        if(afd != null)
                        {
                            MediaPlayer mp = new MediaPlayer();
                            // The completion listener from GSLocalNotification is set before start
                            // so the player is handled when playback ends.
                            mp.setOnCompletionListener(GSLocalNotification.RELEASE_WHEN_DONE);
                            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            mp.prepare();
                            mp.start();
                        }
                    }
                    catch (IOException e){
                        e.printStackTrace();
                    }
                }
                try
                {
                    // If the screen is still off, ACQUIRE_CAUSES_WAKEUP turns it on as the lock is
                    // taken; the 10 ms timeout then releases the lock by itself.
                    if(!pm.isScreenOn())
                    {
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock");
                        wl.acquire(10);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Keys read from the FCM data payload, plus the fallback title and the log tag.
     */
    static private final String UNKNOWN_STRING = "(unknown)";
    static private final String TAG = "GodGameFCM";
    static private final String INTENT_GGLINK_EXTRA = "GGLink";
    static private final String INTENT_SERIAL_EXTRA = "serial";
    static private final String INTENT_BACKGROUND_IMAGE_EXTRA = "background_img";
    static private final String INTENT_ICON_IMAGE_EXTRA = "icon_img";
    static private final String INTENT_NOTIFY_ID = "notify_id";
    static private final String INTENT_SOUND_EXTRA = "sound";
    static private final String INTENT_GGMESSAGE_EXTRA = "msg";
    static private final String INTENT_BIG_IMAGE_EXTRA = "big_img";


}
