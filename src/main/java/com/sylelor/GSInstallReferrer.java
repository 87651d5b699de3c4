/*
 * Receives the install-referrer broadcast, passes it to other receivers named in this receiver's
 * manifest meta-data, then saves the raw referrer in private shared preferences. The two static
 * getters read that saved value back, either raw or split into key/value pairs.
 */
package com.sylelor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.HashMap;

public class GSInstallReferrer extends BroadcastReceiver
{
    /**
     * Preference file name and key under which the raw referrer is stored.
     */
    static final String INSTALL_PREFERENCE = "InstallReferrer";
    static final String REFERRAL_URL = "InstallReferral";

    public static HashMap<String, String> getInstallReferrerValues(Context context)
    {
        HashMap<String, String> ret = new HashMap<String, String>();
        try{
            SharedPreferences shared = context.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
            // The whole string is URL-decoded before splitting, so encoded '&' or '=' inside a
            // value become separators; with nothing stored the map comes back empty.
            String referrerStr = URLDecoder.decode(shared.getString(REFERRAL_URL, ""), "UTF-8");
            String[] pairs = referrerStr.split("&");

            for (String kv: pairs)
            {
                // "a=b=c" stores a→b; "flag" with no '=' is skipped; a repeated key keeps its last
                // value.
                String[] pair = kv.split("=");
                if (pair.length > 1)
                {
                    ret.put(pair[0], pair[1]);
                }
            }
        }
        catch (Exception exception)
        {
            // Empty, we will return the empty HashMap if parsing fails
        }
        return ret;
    }

    /**
     * Returns the stored referrer undecoded.
     */
    public static String getInstallReferrerString(Context context)
    {
        SharedPreferences shared = context.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
        return shared.getString(REFERRAL_URL,"");
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            // Pass to the Receivers that have been added using the forward.* meta tag
            try {
                ComponentName receiver = new ComponentName(context, getClass());
                PackageManager pm = context.getPackageManager();
                // Reads this receiver's own manifest meta-data; each key starting with "forward."
                // names a receiver class to pass the broadcast to.
                ActivityInfo ai = pm.getReceiverInfo(receiver, PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        if (key.startsWith("forward.")) {
                            String receiverName = bundle.getString(key);

                            double build_number = 0;
                            // Only AppsFlyer receivers get a version check; any other receiver
                            // keeps build_number 0 and is created with newInstance.
                            if (receiverName.contains("com.appsflyer.AppsFlyerLib")) {
                                String build = "";
                                try {
                                    // BUILD_NUMBER is tried first; if absent, SERVER_BUILD_NUMBER
                                    // and SDK_BUILD_NUMBER are joined with a dot.
                                    build = (String)Class.forName(receiverName).getDeclaredField("BUILD_NUMBER").get(null);
                                }
                                catch (Exception e) {
                                    try {
                                        Class<?> cls = Class.forName(receiverName);
                                        String server = (String)cls.getDeclaredField("SERVER_BUILD_NUMBER").get(null);
                                        String sdk = (String)cls.getDeclaredField("SDK_BUILD_NUMBER").get(null);
                                        build = server + "." + sdk;
                                    }
                                    catch (Exception e2 ) {
                                    }
                                }

                                if (build.length() > 0)
                                {
                                    try
                                    {
                                        // Keeps the major and the minor number, a minor of 10 or
                                        // more counting as 9. "4.8.11" becomes 4.8, "4.10.2" 4.9.
                                        String[] parts = build.split("\\.");
                                        build_number = Integer.parseInt(parts[0]) + Math.min(Integer.parseInt(parts[1]), 9) / 10.0D;
                                    }
                                    catch (Exception e) {}

                                }

                            }
                            // Below 4.0 a new instance is created; from 4.0 up to 4.4 the
                            // getInstance singleton is used; from 4.5 on,
                            // SingleInstallBroadcastReceiver is used whatever class was named.
                            // Each forward's failure is ignored.
                            if (build_number < 4.0D) {
                                try {
                                    ((BroadcastReceiver)Class.forName(receiverName).newInstance()).onReceive(context, intent);
                                }
                                catch (Exception e) {}
                            }
                            else if (build_number < 4.5D) {
                                try {
                                    Class<?> cls = Class.forName(receiverName);
                                    BroadcastReceiver forwardReceiver = (BroadcastReceiver)cls.getMethod("getInstance").invoke(null);
                                    forwardReceiver.onReceive(context, intent);
                                }
                                catch (Exception e) {}
                            } else {
                                try {
                                    Class<?> cls = Class.forName("com.appsflyer.SingleInstallBroadcastReceiver");
                                    BroadcastReceiver forwardReceiver = (BroadcastReceiver)cls.newInstance();
                                    forwardReceiver.onReceive(context, intent);
                                }
                                catch (Exception e) {}
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure while reading meta-data returns here, so the referrer is not saved
                // for that broadcast.
                return;
            }


            // Saved as received, still URL-encoded; decoding happens only in
            // getInstallReferrerValues.
            if (intent.hasExtra("referrer")) {
                String referrer = intent.getStringExtra("referrer");

                SharedPreferences shared = context.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                // A later referrer overwrites the earlier one, and commit writes synchronously.
                editor.putString(REFERRAL_URL, referrer);
                editor.commit();
            }
        } catch (Exception e) {}
    }

}
