/*
 * Static helpers for device and app facts plus a few values persisted in the app's shared
 * preferences. Version helpers read this package's version name and compare dotted version strings
 * by their numeric parts. The installed package list is scanned for an enabled app store package
 * to choose the push transport name. Stored IDs and tokens are read and written under fixed
 * preference keys; reads fall back to null or 0 when nothing was saved.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class SystemHelper {
 
    /**
     * Looks up this app's own package, so a missing package is unexpected and is rethrown
     * unchecked instead of returned as null.
     */
    public static String getVersionName(Context context){
        try {
            return context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns -1, 0 or 1. Parts are compared as integers, so "1.2.10" against "1.2.9" yields 1
     * where a text comparison would give -1.
     */
    public static Integer compareVersions(String val1, String val2) {
        String[] vals1 = val1.split("\\.");
        String[] vals2 = val2.split("\\.");

        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // A part that is not a plain integer makes Integer.valueOf throw
            // NumberFormatException; equal parts are skipped by text, so they are never parsed.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * True as soon as one enabled package with either store package name is found; false when none
     * is.
     */
    public static boolean hasPlayStore(Context context){
        boolean playStore = false;

        // The flag asks for packages that may no longer be fully installed, which is why the
        // lookup below can fail per package.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (PackageInfo packageInfo : packages) {
            try {
                if (context.getPackageManager().getApplicationInfo(packageInfo.packageName, 0).enabled) {
                    if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending")){
                        playStore = true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // skip packages that can no longer be found
            }
        }
        return playStore;
    }

    /**
     * Defaults to the MQTT transport name and switches to the GCM name only when a store package
     * is present.
     */
    public static String getPushType(Context context) {
        String type = "android-mqtt";
        if (hasPlayStore(context)){
            //can use gcm
            type = "android-gcm";
        }
        return type;
    }


    // UDID
    public static String getUdid(Context context){
        // Returns null when no UDID has been saved, which hasUdid relies on.
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        return sharedPreferences.getString("udid", null);
    }


    public static void setUdid(Context context, String value){
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getUdid sees the new value.
        sharedPreferences.edit().putString("udid", value).apply();
    }

    public static boolean hasUdid(Context context){
        return getUdid(context) != null;
    }
    
    // GCM Token
    public static String getGcmToken(Context context){
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        return sharedPreferences.getString("gcm-token", null);
    }


    public static void setGcmToken(Context context, String value){
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        sharedPreferences.edit().putString("gcm-token", value).apply();
    }

    // Selected User ID
    public static int getSelectedUserId(Context context){
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        // Returns 0 when no user has been selected, so callers cannot tell an unset value from a
        // saved 0.
        return sharedPreferences.getInt("selected-user-id", 0);
    }


    public static void setSelectedUserId(Context context, int value){
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        sharedPreferences.edit().putInt("selected-user-id", value).apply();
    }
    
    
    // Selected Chat Group ID
    public static int getSelectedChatGroupId(Context context){
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        // Also falls back to 0 when unset.
        return sharedPreferences.getInt("selected-chat-group-id", 0);
    }


    public static void setSelectedChatGroupId(Context context, int value){
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        sharedPreferences.edit().putInt("selected-chat-group-id", value).apply();
    }
}
