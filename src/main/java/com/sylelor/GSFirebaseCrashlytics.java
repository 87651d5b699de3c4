package com.sylelor;

// Crashlytics hooks; all of them are currently no-ops
public class GSFirebaseCrashlytics
{
    /**
     * Bodies are empty, so keys, values, the user ID and messages passed here are dropped without
     * error.
     */
    static private void setBool(String key, boolean value)
    {
    }

    static private void setFloat(String key, float value)
    {
    }

    static private void setInt(String key, int value)
    {
    }

    static private void setString(String key, String value)
    {
    }

    static private void setUserID(String userID)
    {
    }

    static private void log(String message)
    {
    }

    static private void recordErrorException(String exceptionMessage)
    {
    }
}
