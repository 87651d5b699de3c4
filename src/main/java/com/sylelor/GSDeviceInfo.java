/*
 * Gathers device, locale, install-source and identity values for the game through static methods
 * that mostly read the shared GSGameInstance context and return "", 0 or false when a lookup
 * throws. getUUID builds a per-install identifier from the Wi-Fi MAC address, the fingerprint id
 * stored by initDeviceID, or a random value. It hashes that source into a name-based UUID and
 * keeps the result in static fields and in preferences named after the package. The fingerprint id
 * and the Firebase token arrive through callbacks, so their fields hold "" until those run. Alert
 * dialogs are built on the UI thread, and each button press is sent back to native code on the GL
 * thread.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.fingerprintjs.android.fingerprint.Configuration;
import com.fingerprintjs.android.fingerprint.DeviceIdResult;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class GSDeviceInfo {
    /**
     * Filled only by the initDeviceID callback. While it is empty, getUUID skips the fingerprint
     * source and falls back to a random value.
     */
    private static String sDeviceID = "";
    private static String sUUID = "";
    /**
     * Null means "not yet known", so getUUIDType reads it from preferences. getUUID sets it when
     * it derives a new id, but not when it loads a stored one.
     */
    private static String sUUIDType = null;
    private static String sNotifyID = "";
    private static String sPushNotifyToken = "";
    public static final String SP_KEY_UUID = "uuid";
    public static final String SP_KEY_UUID_TYPE = "uuidType";
    /**
     * The file is named after the package name from getBundleID and is the lasting store for the
     * UUID and its type.
     */
    private static SharedPreferences getSharedPreferences() {
        return GSGameInstance.getSharedInstance().getContext().getSharedPreferences(getBundleID(), Context.MODE_PRIVATE);
    }

    /**
     * Returns a language code, not a country. On API 24+ it gives only the first locale's
     * language, such as "en"; older versions give the full locale string, such as "en_US". Any
     * Chinese locale is reduced to "zh_CN" or "zh_TW", and an exception leaves "".
     */
    public static String getCountry() {
        String result = "";
        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
                result = localeList.get(0).getLanguage();
                // The language alone never holds "CN", so Chinese keeps its country for the check
                // below.
                if( result.equals("zh") ) {
                    result = localeList.get(0).toString();
                }
            } else {
                result = Resources.getSystem().getConfiguration().locale.toString();
            }

            // Trace: "zh_CN_#Hans" contains "CN" and becomes "zh_CN"; "zh_HK" and "zh_TW" lack it,
            // so both become "zh_TW".
            if( result.indexOf("zh") >= 0 ) {
                if( result.indexOf("CN") >= 0 ) {
                    result = "zh_CN";
                } else {
                    result = "zh_TW";
                }
            }
        } catch( Exception e ) {
        }

        return result;
    }

    /**
     * Region part of the first locale, for example "US" for en_US; a locale without a region gives
     * "".
     */
    public static String getCountryCode() {
        String result = "";
        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
                result = localeList.get(0).getCountry();
            } else {
                result = Resources.getSystem().getConfiguration().locale.getCountry();
            }
        } catch( Exception e ) {
        }

        return result;
    }

    /**
     * Reads the manifest versionName of this package; "" when the lookup throws.
     */
    public static String getGameVersion() {
        String versionName = "";
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        }
        catch( Exception e) {
        }

        return versionName;
    }

    public static String getBundleID() {
        String packageName = "";
        try {
            packageName = GSGameInstance.getSharedInstance().getContext().getPackageName();
        }
        catch( Exception e) {
        }

        return packageName;
    }

    /**
     * The id is delivered through the callback, not on return. This must finish before the first
     * getUUID call for the "FINGERPRINT" source to be chosen.
     */
    public static void initDeviceID( Context context ) {
        FingerprinterFactory.getInstance(context.getApplicationContext(), new Configuration(3)).getDeviceId( new Function1<DeviceIdResult, Unit>() {
            @Override
            public Unit invoke(DeviceIdResult deviceIdResult) {
                sDeviceID = deviceIdResult.getDeviceId();
                return null;
            }
        });
    }

    /**
     * Lookup order is in-memory cache, then stored preference, then derivation from MAC,
     * fingerprint id or random UUID. The chosen source is hashed with nameUUIDFromBytes, so equal
     * input always gives an equal id. The result is then stored, so later calls and launches
     * return it unchanged, even when the source was random.
     */
    public static String getUUID(){
        if( sUUID.length() > 0 ) {
            return sUUID;
        }

        try {
            String uuid = getSharedPreferences().getString(SP_KEY_UUID, null);
            if (uuid != null && uuid.length() > 0) {
                sUUID = uuid;
                return uuid;
            }

            WifiManager manager = (WifiManager) GSGameInstance.getSharedInstance().getContext().getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            String realMacAddr = null;
            try {
                realMacAddr = (manager != null ? manager.getConnectionInfo().getMacAddress() : null);
                // The fallbacks below set their own type when no usable address is found.
                sUUIDType = "MAC";
            } catch (Exception e) {

            }

            // Android 6 and later hide the Wi-Fi address behind this fixed placeholder, so the
            // wlan0 interface is read directly instead.
            if (realMacAddr != null && realMacAddr.equals("02:00:00:00:00:00")) {
                try {
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface intf : interfaces) {
                        if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                        byte[] mac = intf.getHardwareAddress();
                        // A wlan0 without a hardware address ends the scan, leaving the
                        // placeholder in place to be cleared below.
                        if (mac == null) break;

                        StringBuilder buf = new StringBuilder();
                        // %02X prints a signed byte as its unsigned value, so the bytes 0x1A and
                        // -1 give "1A:FF:". The trailing colon is then removed.
                        for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                        if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

                        realMacAddr = buf.toString();
                        sUUIDType = "MAC";
                    }
                }catch (Exception ignored) {
                }

                // If the interface also reports the placeholder, it tells nothing about the
                // device, so it is dropped and a fallback source is used.
                if( realMacAddr != null && realMacAddr.equalsIgnoreCase("02:00:00:00:00:00")) {
                    realMacAddr = null;
                }
            }

            if (realMacAddr == null || realMacAddr.length() <= 0) {
                // The fingerprint id is used only on API 21+ and only when the callback has
                // already filled sDeviceID. Otherwise a new random UUID becomes the source, tagged
                // "RND".
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !sDeviceID.isEmpty()){
                    realMacAddr = sDeviceID;
                    sUUIDType = "FINGERPRINT";
                }
                else {
                    realMacAddr = UUID.randomUUID().toString();
                    sUUIDType = "RND";
                }
            }

            // Only this hash and the type are stored, never the raw address or fingerprint id.
            // Each of the two edits below is committed synchronously before the method returns.
            sUUID = UUID.nameUUIDFromBytes(realMacAddr.getBytes()).toString();
            getSharedPreferences().edit().putString(SP_KEY_UUID, sUUID).commit();
            getSharedPreferences().edit().putString(SP_KEY_UUID_TYPE, sUUIDType).commit();
        }catch (Exception e){
            Log.d("test", e.getLocalizedMessage());
        }

        // If an exception occurs before sUUID is assigned, it stays "", so the next call tries the
        // whole derivation again.
        return sUUID;
    }

    /**
     * Unlike getUUID, this ignores the cache and re-reads wlan0 on every call. A usable address is
     * hashed the same way; without one, the value from getUUID is returned. Calling getUUID first
     * ensures the stored id exists either way.
     */
    public static String getAnotherUUID(){
        String uuid = getUUID();
        String result = null;
        String predefinedAddrstr = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                // Stops at a wlan0 without an address, leaving result null so the getUUID value is
                // kept.
                if (mac == null) break;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                result = buf.toString();
            }
        }catch (Exception e){
        }

        try {
            // The placeholder address carries no device information, so it is treated as no
            // address.
            if( result != null && result.equalsIgnoreCase(predefinedAddrstr)) {
                result = null;
            }

            if (result != null) {
                uuid = UUID.nameUUIDFromBytes(result.getBytes()).toString();
            }
        }catch (Exception e){
        }

        return uuid;
    }

    /**
     * Returns "MAC", "FINGERPRINT" or "RND" once getUUID has derived an id. After a restart it
     * returns the stored type, or "" if none was ever stored.
     */
    public static String getUUIDType(){
        if( sUUIDType != null ) {
            return sUUIDType;
        }

        sUUIDType = getSharedPreferences().getString(SP_KEY_UUID_TYPE, "");
        return sUUIDType;
    }

    public static String getSerialID(){
        String serialid = "";

        try {
            // Build.SERIAL is read by reflection and lowercased with Locale.US before hashing, so
            // a serial that differs only in letter case gives the same id. It returns "" if the
            // field access throws.
            serialid = Build.class.getField("SERIAL").get(null).toString();
            serialid = UUID.nameUUIDFromBytes(serialid.toLowerCase(Locale.US).getBytes()).toString();
        }catch (Exception e){

        }

        return serialid;
    }

    /**
     * Computes the screen diagonal in inches from pixels and dpi, using float division. Example:
     * 1080x1920 at 400 dpi on both axes gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) ≈ 5.5, so
     * the device counts as a phone. A diagonal of 7.0 or more counts as a pad.
     */
    public static boolean isPad(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        return screenInches >= 7.0;
    }
    /**
     * Falls back to "AndroidPhone" when the context or display lookup throws.
     */
    private static String getDevice(){
        String device = "AndroidPhone";
        try{
            if( isPad(GSGameInstance.getSharedInstance().getContext()) ) {
                device = "AndroidPad";
            }
        }catch (Exception e){
        }

        return device;
    }

    public static String getDeviceVersion(){
        String version = "";
        try {
            version = Build.VERSION.RELEASE;
        }catch (Exception e){

        }

        return version;
    }

    public static String getDeviceName(){
        String name ="";

        try {
            // Example: "ABC M1 13" encodes to "ABC+M1+13", because URLEncoder turns spaces into
            // '+'.
            name = String.format("%s %s %s",  Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
            name = URLEncoder.encode(name, "UTF-8");
        }catch (Exception e){

        }

        return name;
    }

    public static int getSDKVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Requests the Firebase installation token without forcing a refresh. The result reaches
     * sPushNotifyToken only on success, so a failure leaves the previous value.
     */
    public static void fetchFCMPushNotifyToken() {
        try{
            FirebaseInstallations.getInstance().getToken(false).addOnSuccessListener(new OnSuccessListener<InstallationTokenResult>() {
                @Override
                public void onSuccess(InstallationTokenResult installationTokenResult) {
                    sPushNotifyToken = installationTokenResult.getToken();
                }
            });
        } catch( Exception e ) {

        }
    }

    /**
     * Returns "" until the listener in fetchFCMPushNotifyToken has fired.
     */
    public static String getPushNotifyToken() {
        return sPushNotifyToken;
    }

    /**
     * Reads the entry under "enc" from the install-referrer values; keeps "" if that lookup
     * throws.
     */
    public static String getEncToken() {
        String _adEncId = "";
        try {
            _adEncId = GSInstallReferrer.getInstallReferrerValues(GSGameInstance.getSharedInstance().getContext()).get("enc");
        } catch( Exception e ) {

        }
        return _adEncId;
    }

    public static void setNotifyID(String aID) {sNotifyID = aID;}
    public static String getNotifyID() { return sNotifyID; }
    /**
     * Implemented on the native side.
     */
    public static native void clearNotifyID();

    private static String getIMEI() {
        return "";
    }

    /**
     * Returns true as soon as any network reports connected or connecting. Returns false when none
     * does or when the lookup throws.
     */
    private static boolean checkInternetConnection() {
        ConnectivityManager connectivity = (ConnectivityManager)GSGameInstance.getSharedInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            for (NetworkInfo anInfo : info)
                if (anInfo != null)
                    if (anInfo.isConnectedOrConnecting()) {
                        return true;
                    }
        }catch (Exception e){

        }

        return false;
    }

    public static boolean getIsDownloadFromGooglePlay() {
        return false;
    }
    public static boolean getEncIsDownloadFormSylelor() {
        boolean ret = false;
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // getInt returns 0 for a missing key, as does a manifest without meta-data, so status
            // is never null and a missing entry means false. Only NameNotFoundException is
            // caught; other exceptions reach the caller.
            String status = Integer.toString(appInfo.metaData == null ? 0 : appInfo.metaData.getInt("IsAPKDownloadFromSylelorEnc"));
            if( status != null ) {
                // Example: meta-data 1 becomes "1" and gives true; 0, 2 or any other number gives
                // false.
                if(status.compareTo("1") == 0){
                    ret = true;
                }
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the IsThirdStore meta-data integer unchanged.
     */
    public static int getEncIsDownloadFromThirdStore() {
        int ret = 0;
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Yields 0 when the metadata key, or all meta-data, is absent.
            ret = appInfo.metaData == null ? 0 : appInfo.metaData.getInt("IsThirdStore");
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the platform's Settings.Secure.ANDROID_ID; returns "" if the lookup throws.
     */
    public static String getAndroidID()
    {
        String android_id ="";
        try{
            android_id = Settings.Secure.getString(GSGameInstance.getSharedInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e){

        }

        return android_id;
    }

    private static String getTimeZoneRawZone()
    {
        // The raw offset ignores daylight saving. Integer division truncates toward zero, so +5:30
        // (19,800,000 ms) gives "5" and -3:30 gives "-3".
        int zoneOffset = TimeZone.getDefault().getRawOffset();
        return String.valueOf(zoneOffset/(1000*60*60));
    }

    /**
     * The SIM's operator code string; "" when there is no telephony service or it returns null.
     */
    private static String getSimOperator()
    {
        String operator = "";
        try{
            TelephonyManager telephonyManager =  (TelephonyManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            operator = (telephonyManager != null ? telephonyManager.getSimOperator() : "");
            operator = (operator != null ? operator : "");
        }catch (Exception e){

        }
        return operator;
    }

    /**
     * The caller passes a String[] as Object. The result has one character per name, in order: for
     * {"a.b", "c.d"} with only c.d installed, it returns "01". Each name is checked against the
     * whole installed list.
     */
    private static String getInstalledGamesfaGames(Object apkNames)
    {
        String result ="";

        List<String> appList = Arrays.asList((String[])apkNames);

        PackageManager packageManager =  GSGameInstance.getSharedInstance().getContext().getPackageManager();
        List<ApplicationInfo> appinfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for(int i = 0; i < appList.size(); i++) {
            String apkname = String.valueOf(appList.get(i));

            boolean isInstalled = false;
            for (ApplicationInfo appinfo : appinfoList) {
                if( apkname.equals(appinfo.packageName) ) {
                    isInstalled = true;
                }
            }

            result += isInstalled?"1":"0";
        }

        return result;
    }

    public static int getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        long totalMemory = 0;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小

            // Example: "MemTotal:     3882344 kB" splits into ["MemTotal:", "3882344", "kB"], and
            // 3882344 / 1024 gives 3791.
            fields = firstLine.split("\\s+");
            for (String num : fields) {
                // Logs each field, using the whole first line as the tag.
                Log.i(firstLine, num + "\t");
            }
            // Total memory is given in kB; dividing by 1024 gives MB
            totalMemory = Integer.parseInt(fields[1]) / 1024;
            reader.close();

        } catch (IOException e) {

        }
        // Stays 0 when the file cannot be read.
        return (int)totalMemory;
    }

    /**
     * The package manager can return null when the installer is unknown;
     * checkIsDownloadFromGooglePlay checks for that.
     */
    public static String getInstallerPackageName()
    {
        String ret = "";
        try {
            PackageManager pm = GSGameInstance.getSharedInstance().getContext().getPackageManager();
            ret = pm.getInstallerPackageName(GSGameInstance.getSharedInstance().getContext().getPackageName());
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns true only when the installer name exactly matches an entry in the list; a null or
     * empty installer gives false.
     */
    public static boolean checkIsDownloadFromGooglePlay()
    {
        boolean ret = false;
        String packageName = "";
        try{
            packageName = GSDeviceInfo.getInstallerPackageName();
            if( packageName != null &&  packageName.length() > 0 ) {
                String[] appNames = {
                        "com.android.vending",
                };

                List<String> appList   = Arrays.asList(appNames);
                if (appList.contains(packageName)) {
                    ret = true;
                }
            }
        }catch( Exception e ) {
        }
        return ret;
    }

    private static native void alertDidDismiss(int alertID, int result);

    // Forwards the dialog result to the native side on the GL thread
    public static void _alertDidDismiss(final int alertID, final int result) {
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                alertDidDismiss(alertID, result);
            }
        });
    }

    /**
     * The dialog is built on the UI thread. The cancel label goes on the positive button, the
     * return label on the negative and the other label on the neutral. An empty label leaves that
     * button out. The which value passed on is the platform's button constant: -1 positive, -2
     * negative, -3 neutral.
     */
    public static void showNativeAlert(final String aTitle, final String aMsg, final String aCnclBtn, final String aRetBtn, final String aOthBtn, final int alertID){
        try{
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(GSGameInstance.getSharedInstance().getActivity());
                    if( aTitle.length() > 0 ) {
                        builder.setTitle(aTitle);
                    }
                    if( aMsg.length() > 0 ) {
                        builder.setMessage(aMsg);
                    }

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which)
                        {
                            // Closes the dialog first, then hands the pressed button to the native
                            // side through the GL thread.
                            dialog.cancel();
                            _alertDidDismiss(alertID, which);
                        }
                    };

                    if( aCnclBtn.length() > 0 ) {
                        builder.setPositiveButton(aCnclBtn, listener);
                        builder.setCancelable(true);
                    }
                    if( aRetBtn.length() > 0 ) {
                        builder.setNegativeButton(aRetBtn, listener);
                    }
                    if( aOthBtn.length() > 0 ) {
                        builder.setNeutralButton(aOthBtn, listener);
                    }
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Because this call comes after show, it overrides the builder's
                    // setCancelable(true). The back key and outside taps then cannot close the
                    // dialog, so a dismissal happens only through a button and its listener.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                }

            });
        }catch (Exception e){
            // Logs failures that escape while posting the dialog.
            Log.d("NativeAlert (Java)", "showNativeAlert: excpetion = " + e);
        }
    }
}
