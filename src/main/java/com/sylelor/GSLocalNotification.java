/*
 * Posts local notifications when an alarm broadcast arrives, and schedules or cancels those
 * alarms. makeAlarmNotify packs the message, serial, image URLs and sound name into extras on a
 * broadcast PendingIntent, using the serial as its request code. When AlarmManager fires it,
 * onReceive reads the extras back. It stops if the user has turned notifications off, the message
 * is blank, or the app is in the foreground with no link. Otherwise it builds the notification on
 * a worker thread that downloads any images, plays an asset sound and wakes the screen.
 * removeAlarmNotify rebuilds a PendingIntent with the same serial to cancel the alarm.
 */
package com.sylelor;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

public class GSLocalNotification extends BroadcastReceiver {
	// INTENT EXTRA
	private static final String INTENT_GGLINK_EXTRA = "GGLink";
	/**
	 * Extra keys shared by the scheduler and this receiver. GSNotify writes the same keys as
	 * string literals, so a rename here must be matched there.
	 */
	private static final String INTENT_GGMESSAGE_EXTRA = "msg";
	private static final String INTENT_SERIAL_EXTRA = "serial";
	private static final String INTENT_NOTIFY_ID = "notify_id";
	private static final String INTENT_BACKGROUND_IMAGE_EXTRA = "background_img";
	private static final String INTENT_BIG_IMAGE_EXTRA = "big_img";
	private static final String INTENT_ICON_IMAGE_EXTRA = "icon_img";
	private static final String INTENT_SOUND_EXTRA = "sound";
	/**
	 * Notification title used when the app has no label resource.
	 */
	private static final String UNKNOWN_STRING = "(unknown)";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// 關閉接收推播功能
		SharedPreferences settings = context.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE);
		if(settings!=null) {
			// Defaults to true, so notifications show unless the flag was stored as false.
			boolean allowNotify = settings.getBoolean("UserDefaultNotify", true);
			if(!allowNotify) {
				return;
			}
		}
		// Vibration pattern: no delay, then 400 ms of vibration.
		long vibrate[] = new long[]{0, 400};
		
		String link = intent.getStringExtra(INTENT_GGLINK_EXTRA);
		
		final String message = intent.getStringExtra(INTENT_GGMESSAGE_EXTRA);
		
		String serial = intent.getStringExtra(INTENT_SERIAL_EXTRA);
		String backgroundImage = intent.getStringExtra(INTENT_BACKGROUND_IMAGE_EXTRA);
		String imageUrl = intent.getStringExtra(INTENT_BIG_IMAGE_EXTRA);
		String iconImage = intent.getStringExtra(INTENT_ICON_IMAGE_EXTRA);
		String notifyId = intent.getStringExtra(INTENT_NOTIFY_ID);
		String sound = intent.getStringExtra(INTENT_SOUND_EXTRA);
		String packageName = context.getPackageName();
		
		// A null or whitespace-only message ends the broadcast before any system service is
		// touched.
		if(message==null || message.trim().isEmpty()) {
			return;
		}
		
		boolean isOnTop = false;
		String topActivityName = null;
		ActivityManager.RunningTaskInfo appTaskInfo = null;
		try {
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Index 0 is the frontmost task, so isOnTop is true only when the app's own task is
			// first and, since Android 5 lists the app's own tasks alone, its process is in the
			// foreground. Any failure is treated as not on top.
			List<ActivityManager.RunningTaskInfo> activityList = activityManager.getRunningTasks(Integer.MAX_VALUE);
			
			// Finds the first task whose base activity belongs to this package. That task is kept
			// so a tap can reopen its top activity.
			if(activityList!=null) {
				for(int i=0;i<activityList.size();i++) {
					ActivityManager.RunningTaskInfo activityInfo = activityList.get(i);
					String packName = activityInfo.baseActivity.getPackageName();
					if(packName.equals(packageName)) {
						ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
						ActivityManager.getMyMemoryState(appProcess);
						isOnTop = (i==0) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
						appTaskInfo = activityInfo;
						break;
					}
				}
			}
		} catch(Exception e) {
			isOnTop = false;
			appTaskInfo = null;
		}
		// top activity of this app's own task
		if(appTaskInfo!=null) {
			try {
				topActivityName = appTaskInfo.topActivity.getClassName();
			} catch(Exception e) {
				topActivityName = null;
			}
		}
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);		
		// The screen only counts as on when the app is also in front. For example, with the screen
		// on and the game in the background, isOnTop is false and the notification is still
		// posted. With the game in front and no link, nothing is posted.
		boolean isScreenOn = pm.isScreenOn() && isOnTop;
		if(isScreenOn && (link==null || link.length()<=0)) {
			return;
		}
		
		ApplicationInfo appInfo = context.getApplicationInfo();
		final String appName;
		
		// labelRes is 0 when no label resource id is set, so the fallback title is used.
		if (appInfo.labelRes == 0) {
			appName = UNKNOWN_STRING;
		} else {
			appName = context.getString(appInfo.labelRes);
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later require a channel. Creating it again with the same id keeps the
		// user's existing settings for that channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel ggChannel = new NotificationChannel("sylelor_channel_id", appName, importance);
			ggChannel.setDescription("Sylelor Notification");
			// Configure the notification channel.
			ggChannel.enableVibration(true);
			ggChannel.enableLights(true);
			notificationManager.createNotificationChannel(ggChannel);
		}
		
		Intent notificationIntent = null;
		// Tap target, in order: a link opens its URI with ACTION_VIEW. Otherwise the app task's
		// top activity is reopened. Otherwise the package launch intent is used. The flags bring
		// an existing task forward instead of stacking a new one.
		if(link!=null && link.length()>0) {
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(link));
		} else {
			if (topActivityName != null) {
				notificationIntent = new Intent();
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				notificationIntent.setClassName(packageName, topActivityName);
			} else {
				notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
		}
		if(notifyId!=null && notifyId.length()>0) {
			// Hands the notify id to whichever activity the tap opens.
			notificationIntent.putExtra("GCM_NOTIFY_ID", notifyId);
		}
		final Intent finalIntent = notificationIntent;
		
		// Image downloads are network I/O and can't run on the main thread, where onReceive runs.
		// The builder work therefore happens on a separate thread.
		new Thread(new Runnable() {		
			public void run() {
				try {
					NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "sylelor_channel_id");
					notiBuilder.setAutoCancel(true);
					notiBuilder.setWhen(System.currentTimeMillis());
					notiBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
					notiBuilder.setVibrate(vibrate);
					notiBuilder.setContentTitle(appName);
					notiBuilder.setContentText(message);
					// Android 5 and later use a dedicated small-icon drawable. Older versions
					// reuse the app icon.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						notiBuilder.setSmallIcon(R.drawable.ic_notification_default);
					} else {
						notiBuilder.setSmallIcon(appInfo.icon);
					}
					notiBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appInfo.icon));
					int serialNumber = 0;
					// A missing serial gives id 0, so such notifications replace one another. A
					// non-numeric serial throws NumberFormatException; the catch below reports it
					// and nothing is posted.
					if (serial != null) {
						serialNumber = Integer.parseInt(serial.trim());
					}
					// The serial is also the request code, so each notification keeps its own
					// extras. FLAG_UPDATE_CURRENT gives a repeated serial the newest ones.
					PendingIntent contentIntent = PendingIntent.getActivity(context, serialNumber, finalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notiBuilder.setContentIntent(contentIntent);

					// The big picture takes precedence over the background image. With neither, a
					// plain notification is posted; an image that can't be fetched is left out.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && imageUrl!=null && imageUrl.length()>0) {
						Bitmap bmp = downloadBitmap(imageUrl);
						NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
						bigPictureStyle.setBigContentTitle(appName)
						        .setSummaryText(message)
						        .bigLargeIcon(BitmapFactory.decodeResource(context.getResources(), appInfo.icon))
						        .bigPicture(bmp);
						notiBuilder.setStyle(bigPictureStyle);
					} else if (backgroundImage!=null && backgroundImage.length()>0) {
						// Custom layout with title, text, a downloaded background, and either a
						// downloaded icon or the app icon.
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.fcm_remoteview);
						remoteViews.setTextViewText(R.id.godgame_gcm_title, appName);
						remoteViews.setTextViewText(R.id.godgame_gcm_contextText, message);

						Bitmap bmp = downloadBitmap(backgroundImage);
						remoteViews.setBitmap(R.id.godgame_gcm_backgroundImage, "setImageBitmap", bmp);
						if(iconImage!=null && iconImage.length()>0) {
							bmp = downloadBitmap(iconImage);
							remoteViews.setImageViewBitmap(R.id.godgame_gcm_icon, bmp);
						} else {
							remoteViews.setImageViewResource(R.id.godgame_gcm_icon, appInfo.icon);
						}

						notiBuilder.setCustomContentView(remoteViews);
					}

					// The serial is also the notification id, so a second notification with the
					// same serial replaces the first.
					notificationManager.notify(serialNumber, notiBuilder.build());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		// The sound is an asset path. The player is released when playback completes, or straight
		// away if the asset can't be opened or prepared.
		if(sound!=null && sound.length()>0) {
			MediaPlayer mp = new MediaPlayer();
			mp.setOnCompletionListener(RELEASE_WHEN_DONE);
			try (AssetFileDescriptor afd = context.getAssets().openFd(sound)) {
				if(afd!=null) {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mp.prepare();
					mp.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
				mp.release();
			}
		}
		
		PowerManager.WakeLock wl = null;
		try {
			// Only wakes a screen that is off. acquire(10) releases the lock by itself after 10
			// ms, so no release call follows.
			if (!pm.isScreenOn()) {
				// turn on screen
				wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Wake lock");
				wl.acquire(10);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null when the link is malformed or the image can't be fetched or decoded, so the
	 * notification goes out without it.
	 */
	static Bitmap downloadBitmap(String link) {
		try (InputStream stream = new URL(link).openStream()) {
			return BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Frees a notification sound's player once it has played. */
	static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	/**
	 * Alarms are matched by component and request code, not by extras, so the serial alone
	 * identifies the alarm. An empty serial does nothing, and a non-numeric one throws
	 * NumberFormatException to the caller.
	 */
	public static void removeAlarmNotify(String serial) {
		Context context = GSGameInstance.getSharedInstance().getContext();
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (serial.length() > 0) {
			Intent intent = new Intent(context, GSLocalNotification.class);
			intent.putExtra(INTENT_SERIAL_EXTRA, serial);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(serial), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.cancel(pendingIntent);
		}
	}

	/**
	 * param must be a String[] of at least five entries: message, serial, background URL, big
	 * image URL and sound asset, plus an optional icon URL. The serial also becomes the notify id
	 * and the request code, so rescheduling the same serial replaces the earlier alarm. A wrong
	 * type, a short array or a non-numeric serial is only logged. For example, second = 3600 fires
	 * one hour from now.
	 */
	public static void makeAlarmNotify(Object param, int second) {
		try {
			Context context = GSGameInstance.getSharedInstance().getContext();
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			String[] array = (String[]) param;
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, second);
			Intent pushIntent = new Intent(context, GSLocalNotification.class);
			pushIntent.putExtra(INTENT_GGMESSAGE_EXTRA, array[0]);
			pushIntent.putExtra(INTENT_SERIAL_EXTRA, array[1]);
			pushIntent.putExtra(INTENT_NOTIFY_ID, array[1]);
			pushIntent.putExtra(INTENT_BACKGROUND_IMAGE_EXTRA, array[2]);
			pushIntent.putExtra(INTENT_BIG_IMAGE_EXTRA, array[3]);
			pushIntent.putExtra(INTENT_SOUND_EXTRA, array[4]);
			if(array.length>5) {
				pushIntent.putExtra(INTENT_ICON_IMAGE_EXTRA, array[5]);
			}
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(array[1]), pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} catch(Exception e) {
			GSGameInstance.Log(Log.DEBUG, "GodGameLocalNotification", "makeAlarmNotify error:"+e.getLocalizedMessage());
		}
	}
}
