// Stand-in for Firebase Crashlytics (Google's servers are not reachable here): keys, user id,
// log lines and recorded exceptions are printed and kept for a test to read.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;
    public final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    public String userId;

    public static FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    private void key(String key, Object value) {
        System.out.println("FirebaseCrashlytics setCustomKey " + key + "=" + value);
        keys.put(key, value);
    }

    public void setCustomKey(String key, boolean value) { key(key, value); }

    public void setCustomKey(String key, float value) { key(key, value); }

    public void setCustomKey(String key, int value) { key(key, value); }

    public void setCustomKey(String key, String value) { key(key, value); }

    public void setUserId(String identifier) {
        System.out.println("FirebaseCrashlytics setUserId " + identifier);
        userId = identifier;
    }

    public void log(String message) {
        System.out.println("FirebaseCrashlytics log " + message);
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        System.out.println("FirebaseCrashlytics recordException " + throwable);
        exceptions.add(throwable);
    }
}
