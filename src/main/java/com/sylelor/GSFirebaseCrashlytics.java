package com.sylelor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

// Crashlytics hooks for the game: custom keys, the user, log lines and recorded errors
public class GSFirebaseCrashlytics
{
    /**
     * Each call is handed to Crashlytics, which sends it with the next crash report.
     */
    static private void setBool(String key, boolean value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    static private void setFloat(String key, float value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    static private void setInt(String key, int value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    static private void setString(String key, String value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    static private void setUserID(String userID)
    {
        FirebaseCrashlytics.getInstance().setUserId(userID);
    }

    static private void log(String message)
    {
        FirebaseCrashlytics.getInstance().log(message);
    }

    static private void recordErrorException(String exceptionMessage)
    {
        FirebaseCrashlytics.getInstance().recordException(new Exception(exceptionMessage));
    }
}
