// Stand-in for the host of the game: Android (here Robolectric) launches the app's activity, and
// this console plays the engine and the user. It reads one command a line from standard input
// (see README), lets the main looper and the GL thread run until quiet, then prints what came
// back: return values, activities started, notifications, alarms, dialogs, toasts, URLs loaded,
// permission requests and exceptions. The stand-ins in stubs/ print what reaches them.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;
import com.sylelor.GSFCMMessage;
import com.sylelor.GSGameInstance;
import com.sylelor.GSPurchaseLayout;
import com.sylelor.GSWebViewLayout;
import com.sylelor.GSWebViewPopupLayout;
import com.sylelor.android.allchess.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs as a single JUnit test under Robolectric, started from main, which exits with 1 if the test
 * fails. run builds the launch activity, then for each line that is not blank and does not start
 * with # it prints the line, hands it to command and calls settle. An exception from a command is
 * printed and the loop goes on. report compares the shadows' current state with seen, loaded,
 * alarms, toasts and popups, so each event is printed once.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private AppActivity activity;
    private Intent lastStarted;
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Map<WebView, String> loaded = new IdentityHashMap<>();
    private List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
    private int toasts;
    private int popups;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The host's part: media info for any sound a notification plays.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(AppActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        System.out.println("started " + activity.getClass().getName());
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Throwable t) {
                System.out.println("exception " + (t instanceof InvocationTargetException ? t.getCause() : t));
            }
            settle();
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] parts = rest.split("\\s+");
        switch (words[0]) {
            case "call": {
                String[] name = parts[0].split("\\.");
                Object value = call(name[0], name[1], values(rest.substring(parts[0].length())));
                if (value != Void.TYPE) {
                    System.out.println("= " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
                }
                break;
            }
            case "set": {
                String[] name = parts[0].split("\\.");
                Field field = Class.forName("com.sylelor." + name[0]).getDeclaredField(name[1]);
                field.setAccessible(true);
                field.set(null, convert(field.getType(), values(rest.substring(parts[0].length())).get(0)));
                break;
            }
            case "result": result(parts); break;
            case "permission": permission(parts[0]); break;
            case "click": {
                // Any word other than positive or negative clicks the neutral button of the newest
                // alert dialog.
                int which = parts[0].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : parts[0].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
                break;
            }
            case "alarm": alarm(); break;
            case "push": {
                Bundle bundle = new Bundle();
                JSONObject json = new JSONObject(rest);
                for (String key : iterable(json.keys())) {
                    bundle.putString(key, json.getString(key));
                }
                GSFCMMessage service = Robolectric.buildService(GSFCMMessage.class).create().get();
                service.onMessageReceived(new RemoteMessage(bundle));
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(parts[0]);
                extras(intent, Arrays.copyOfRange(parts, 1, parts.length));
                app.sendBroadcast(intent);
                break;
            }
            case "page": page(parts[0], rest.substring(parts[0].length()).trim()); break;
            case "back": page("back", ""); break;
            default: System.out.println("unknown command " + words[0]);
        }
    }

    private Object call(String className, String methodName, List<Object> args) throws Exception {
        Class<?> cls = Class.forName("com.sylelor." + className);
        for (Method method : cls.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int contexts = 0;
            for (Class<?> type : types) {
                contexts += Context.class.isAssignableFrom(type) ? 1 : 0;
            }
            if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())
                    || types.length - contexts != args.size()) {
                continue;
            }
            Object[] converted = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                converted[i] = Context.class.isAssignableFrom(types[i]) ? activity : convert(types[i], args.get(a++));
            }
            method.setAccessible(true);
            Object value = method.invoke(null, converted);
            return method.getReturnType() == Void.TYPE ? Void.TYPE : value;
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
    }

    private static List<Object> values(String text) throws Exception {
        JSONTokener tokener = new JSONTokener(text);
        List<Object> values = new ArrayList<>();
        while (tokener.more() && tokener.nextClean() != 0) {
            tokener.back();
            values.add(tokener.nextValue());
        }
        return values;
    }

    private static Object convert(Class<?> type, Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == float.class) {
            return ((Number) value).floatValue();
        } else if (type == long.class) {
            return ((Number) value).longValue();
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class) {
            return value;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
        return value.toString();
    }

    private void result(String[] parts) throws Exception {
        int requestCode = Integer.parseInt(parts[0]);
        int resultCode = Integer.parseInt(parts[1]);
        Intent data = parts.length > 2 ? new Intent() : null;
        for (int i = 2; i < parts.length; i++) {
            if (parts[i].contains("=")) {
                extras(data, new String[] {parts[i]});
                continue;
            }
            File file = new File(parts[i]);
            // This acts like a camera app. When the last started activity asked for
            // MediaStore.EXTRA_OUTPUT, the file is copied there. With only one file argument, as
            // in "result 7 -1 shot.jpg", data becomes null, while a further argument such as "k=v"
            // keeps the Intent.
            Uri output = lastStarted == null ? null : lastStarted.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                Files.copy(file.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                data = parts.length > 3 ? data : null;
            } else {
                data.setData(Uri.fromFile(file.getAbsoluteFile()));
            }
        }
        // The result goes straight to onActivityResult by reflection, so any request code is
        // accepted, whether or not an activity was started with it.
        Method onActivityResult = AppActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, requestCode, resultCode, data);
    }

    private void permission(String answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            // With grant, the result stays 0, which is PERMISSION_GRANTED. With deny, the
            // permission is marked as needing a rationale. Any other word, such as never, clears
            // that mark, as after a don't-ask-again denial.
            if (answer.equals("grant")) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void alarm() throws Exception {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(manager).peekNextScheduledAlarm();
        if (next == null) {
            System.out.println("no alarm is set");
            return;
        }
        PendingIntent operation = next.operation;
        // A one-shot alarm is removed before it fires, as the system does. A repeating one stays
        // scheduled, so report does not print it as cancelled.
        if (next.getIntervalMs() == 0) {
            manager.cancel(operation);
        }
        // The receiver named in the saved intent is built with its no-argument constructor and
        // called directly on this thread with the application context, not delivered through the
        // framework.
        Intent intent = shadowOf(operation).getSavedIntent();
        System.out.println("alarm goes off " + describe(intent));
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(app, intent);
    }

    private void page(String what, String arg) throws Exception {
        WebView page = page();
        if (page == null) {
            throw new IllegalStateException("no web page is shown");
        }
        switch (what) {
            case "back":
                page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "js": {
                Object bridge = shadowOf(page).getJavascriptInterface("godgame");
                Method method = bridge.getClass().getDeclaredMethod("runOnAndroidJavaScript", String.class);
                method.setAccessible(true);
                method.invoke(bridge, arg);
                break;
            }
            case "url":
                if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, arg)) {
                    page.loadUrl(arg);
                }
                break;
            case "popup": {
                Message message = new Handler(Looper.getMainLooper()).obtainMessage();
                message.obj = page.new WebViewTransport();
                shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message);
                break;
            }
            case "file":
                shadowOf(page).getWebChromeClient().onShowFileChooser(page, new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        System.out.println("page file chooser got " + Arrays.toString(value));
                    }
                }, null);
                break;
            case "progress":
                shadowOf(page).getWebChromeClient().onProgressChanged(page, Integer.parseInt(arg));
                break;
            default: System.out.println("unknown page command " + what);
        }
    }

    private WebView page() throws Exception {
        Object layout = GSPurchaseLayout.getInstance().getIsVisible() ? GSPurchaseLayout.getInstance() : GSWebViewLayout.getSharedInstance();
        Field field = layout.getClass().getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(layout);
    }

    // ---- letting things run, and what came back ----

    private void settle() throws Exception {
        // Stops after five rounds in a row with no news, or after 200 rounds. Each round drains
        // the main looper, then waits up to two seconds for the GL thread to reach a queued
        // marker, so work that thread posts back is picked up by the next round.
        for (int quiet = 0, round = 0; quiet < 5 && round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch gl = new CountDownLatch(1);
            GSGameInstance.getSharedInstance().getGLSurfaceView().queueEvent(gl::countDown);
            gl.await(2, TimeUnit.SECONDS);
            quiet = report() ? 0 : quiet + 1;
            Thread.sleep(40);
        }
    }

    private boolean report() {
        boolean news = false;
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            forResult.add(started);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; news = true) {
            lastStarted = intent;
            String code = "";
            // Entries with a negative request code are dropped, so only starts made for a result
            // label a started intent with requestCode.
            forResult.removeIf(started -> started.requestCode < 0);
            for (ShadowActivity.IntentForResult started : forResult) {
                code = started.intent.filterEquals(intent) ? " requestCode=" + started.requestCode : code;
            }
            System.out.println("started activity " + describe(intent) + code);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (seen.add(n)) {
                news = true;
                String style = n.contentView != null ? "custom view " + app.getResources().getResourceEntryName(n.contentView.getLayoutId())
                        : n.extras.containsKey(Notification.EXTRA_PICTURE) ? "big picture" : "plain";
                System.out.println("notification " + posted.getId() + " channel=" + n.getChannelId()
                        + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " style=" + style
                        + " tap=" + describe(shadowOf(n.contentIntent).getSavedIntent()));
            }
        }
        List<ShadowAlarmManager.ScheduledAlarm> now = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : now) {
            if (!alarms.contains(alarm)) {
                news = true;
                System.out.println("alarm set id=" + shadowOf(alarm.operation).getRequestCode()
                        + " in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + "s"
                        + (alarm.getIntervalMs() > 0 ? " repeating every " + alarm.getIntervalMs() / 1000 + "s" : "")
                        + " " + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            if (!now.contains(alarm)) {
                news = true;
                System.out.println("alarm cancelled id=" + shadowOf(alarm.operation).getRequestCode());
            }
        }
        alarms = new ArrayList<>(now);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && seen.add(dialog)) {
                news = true;
                StringBuilder text = new StringBuilder("dialog shown");
                if (dialog instanceof AlertDialog) {
                    AlertDialog alert = (AlertDialog) dialog;
                    text.append(" title=").append(shadowOf(alert).getTitle()).append(" message=").append(shadowOf(alert).getMessage());
                    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        Button button = alert.getButton(which);
                        if (button != null && button.getVisibility() == View.VISIBLE) {
                            text.append(" button(").append(which).append(")=").append(button.getText());
                        }
                    }
                }
                System.out.println(text);
            } else if (!dialog.isShowing() && seen.remove(dialog)) {
                news = true;
                System.out.println("dialog closed");
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            news = true;
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && seen.add(request)) {
            news = true;
            System.out.println("permissions requested " + Arrays.toString(request.requestedPermissions) + " code=" + request.requestCode);
        }
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        int popupCount = 0;
        for (View view : views) {
            popupCount += view instanceof GSWebViewPopupLayout ? 1 : 0;
            if (view instanceof WebView) {
                String url = shadowOf((WebView) view).getLastLoadedUrl();
                if (url != null && !url.equals(loaded.put((WebView) view, url))) {
                    news = true;
                    System.out.println("webview loaded " + url);
                }
            }
        }
        if (popupCount != popups) {
            news = true;
            System.out.println(popupCount > popups ? "popup opened" : "popup closed");
            popups = popupCount;
        }
        return news;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        if (intent.getAction() != null) text.append("action=").append(intent.getAction()).append(' ');
        if (intent.getComponent() != null) text.append("component=").append(intent.getComponent().getClassName()).append(' ');
        if (intent.getType() != null) text.append("type=").append(intent.getType()).append(' ');
        if (intent.getData() != null) text.append("data=").append(intent.getData()).append(' ');
        if (intent.getExtras() != null) {
            Map<String, String> extras = new TreeMap<>();
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                extras.put(key, value instanceof Intent ? describe((Intent) value)
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
            }
            text.append("extras=").append(extras);
        }
        return text.toString().trim() + "}";
    }

    private static void extras(Intent intent, String[] pairs) {
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }
}
