/*
 * Forwards game events to Firebase Analytics. start must run first to get the instance. Event
 * failures are caught and logged, not thrown.
 */
package com.sylelor;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class GSFirebaseAnalytics
{
    // Firebase Analytics
    static private FirebaseAnalytics mFirebaseAnalytics;

    static public void start()
    {
        try
        {
            // On failure the instance stays null, and every later logEvent throws inside its try
            // and is only logged.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(GSGameInstance.getSharedInstance().getActivity());
        }
        catch (Exception e)
        {
            GSGameInstance.Log(Log.DEBUG, "FirebaseAnalytics", "start error:"+e.getLocalizedMessage());
        }
    }

    /**
     * Both Object arguments must really be String[]; the casts happen before the try, so any other
     * type throws to the caller.
     */
    static public void logEvent(String eventName, Object paramName, Object paramValue)
    {
        logEvent(eventName, (String[]) paramName, (String[]) paramValue);
    }

    static private void logEvent(String eventName, String[] paramName, String[] paramValue)
    {
        try
        {
            Bundle bundle = new Bundle();
            // Names and values pair by index; extra values are ignored, and fewer values than
            // names throws and is caught, so the event is not sent.
            for(int i = 0; i < paramName.length; i++)
            {
                bundle.putString(paramName[i], paramValue[i]);
            }

            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
        catch (Exception e)
        {
            GSGameInstance.Log(Log.DEBUG, "FirebaseAnalytics", "logEvent error: "+e.getLocalizedMessage());
        }
    }

    /**
     * Expects a JSON object whose fields are all read as strings. content_id is sent as
     * transaction_id, and the event name is "ecommerce_purchase".
     */
    static private void logEventPurchase(String param)
    {
        try
        {
            JSONObject obj = new JSONObject(param);

            Bundle	 bundle = new Bundle();

            if(obj.has("value"))
            {
                double value = Double.parseDouble(obj.getString("value"));
                bundle.putDouble("value", value);
            }

            if(obj.has("content_type"))
            {
                bundle.putString("content_type",obj.getString("content_type"));
            }

            if(obj.has("content_id"))
            {
                bundle.putString("transaction_id",obj.getString("content_id"));
            }

            if(obj.has("currency"))
            {
                bundle.putString("currency",obj.getString("currency"));
            }

            mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

}
