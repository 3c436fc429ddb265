/*
 * Static helpers that report device, app and account details, with a few results cached in static
 * fields after the first lookup. Every method that reads the static context needs it assigned
 * beforehand, or the dereference throws NullPointerException. The advertising ID, push token and
 * email list are computed once and reused, the device ID is kept through SdkData, and setLocale
 * changes both the JVM default and the app resources, which getCountryCode then reads back.
 */
package com.solnonia.myplaysdk.business;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solnonia.myplaysdk.util.RootChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class Device {
    private static String pushToken;
    private static String gameId;
    private static String advertisingId;
    private static Locale locale;

    private static String email;

    // GCM
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Read by nearly every lookup below but never assigned in this class, so callers must set it
     * before the first call.
     */
    public static Context context;

    /**
     * Updates three places so they agree: the field returned by getLocale, the JVM default read by
     * getCountryCode, and the resource configuration used for string lookups. Below API 17 the
     * public locale field is written, because Configuration.setLocale only exists from that level.
     */
    public static void setLocale(Locale locale) {
        Device.locale = locale;
        Locale.setDefault(locale);

        Resources res = Device.context.getResources();
        Configuration config = res.getConfiguration();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.locale = locale;
        } else {
            config.setLocale(locale);
        }

        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static Locale getLocale() {
        return locale;
    }

    public static String getGameId() {
        return gameId;
    }

    public static void setGameId(String gameId) {
        Device.gameId = gameId;
    }

    // Google Advertising ID
    public static String getAdvertisingId() {
        // Caches the first result; after any of the three caught failures the cache holds "" and
        // later calls return "" without retrying. AdvertisingIdClient blocks and must not be
        // called on the main thread.
        if (advertisingId == null) {
            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(Device.context).getId();
            } catch (GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
                advertisingId = "";
                e.printStackTrace();
            }
        }

        return advertisingId;
    }

    // App Version Code
    public static String getAppVersionCode() {
        PackageManager packageManager = Device.context.getPackageManager();
        String version = "";

        try {
            // Reports versionName despite the method name; "" if the package lookup fails.
            PackageInfo info = packageManager.getPackageInfo(Device.context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    //GCM for Push Token
    public static String getPushToken() throws IOException {
        // Only a successful register fills the cache; an IOException propagates and leaves it
        // null, so the next call registers again.
        if (pushToken == null) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Device.context);
            pushToken = gcm.register(GCM_SENDER_ID);
        }

        return pushToken;
    }

    // Device ID  (Random, Unique)
    public static String getDeviceId() {
        SdkData sdkData = SdkData.getInstance();
        String uuID = sdkData.getDeviceId();

        // An empty stored ID means none was generated yet: a new random UUID is stored through
        // SdkData, so later calls return that same value.
        if (uuID.isEmpty()) {
            uuID = UUID.randomUUID().toString();
            sdkData.setDeviceId(uuID);

            Log.i("myPlay1 SDK", "Device ID(new): " + uuID);
        } else {
            Log.i("myPlay1 SDK", "Device ID(no change): " + uuID);
        }

        return uuID;
    }

    public static String getAndroidId() {
        String android_id = Settings.Secure.getString(Device.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Concatenating with "" turns a null ID into the text "null" instead of returning null;
        // the IMEI, IMSI and MAC helpers below do the same.
        return "" + android_id;
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) Device.context.getSystemService(Context.TELEPHONY_SERVICE);

        return "" + telephonyManager.getDeviceId();
    }

    public static String getImsi() {
        TelephonyManager telephonyManager = (TelephonyManager) Device.context.getSystemService(Context.TELEPHONY_SERVICE);

        return "" + telephonyManager.getSubscriberId();
    }

    public static String getSimOperator() {
        TelephonyManager telephonyManager = (TelephonyManager) Device.context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getSimOperator();

        // A null or empty operator code is reported as "00000".
        return TextUtils.isEmpty(simOperator) ? "00000" : simOperator;
    }

    public static String getMacAddress() {
        WifiManager wifiManager = (WifiManager) Device.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        final String mac = wifiInfo.getMacAddress();
        return "" + mac;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        // Upper-cases only the first letter: manufacturer "samsung" with model "SM-G960F" gives
        // "Samsung-SM-G960F".
        manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        return manufacturer + '-' + Build.MODEL;
    }

    public static String getEmail() {
        // Computed once: the Google account names are joined by ArrayList.toString, so two
        // accounts give "[name1, name2]" and none give "[]"; accounts added later are not seen.
        if (email == null) {
            Account[] accounts = AccountManager.get(Device.context).getAccountsByType("com.google");
            ArrayList<String> emails = new ArrayList<String>();

            for (Account account : accounts) {
                emails.add(account.name);
            }

            Device.email = emails.toString();
        }

        return Device.email;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPackageName() {
        return Device.context.getPackageName();
    }

    public static String isRoot() {
        return String.valueOf(RootChecker.check());
    }

    public static boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) Device.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        // Having no active network yields false rather than an exception.
        return (activeInfo != null && activeInfo.isConnected());
    }
}
