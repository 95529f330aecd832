/*
 * Shared names and settings for the app: the preferences file and its keys, the folder and file
 * names used when storing hidden content, and a few numeric settings. Every field is a public
 * static value read directly by other classes, so a key changed here changes where stored values
 * are looked up.
 */
package com.dev.applicationlock.utils;

public class AppConstants {

    // Other Constants
    public static String hiddenFolderName = ".applock_DoNotDelete";
    public static String hiddenFileSuffix = ".file";
    /**
     * These two storage names hold the same values as the two fields above, so they agree only
     * while both pairs are edited together.
     */
    public static String hiddenStorageFolderName = ".applock_DoNotDelete";
    public static String hiddenStorageFileSuffix = ".file";
    /**
     * Numeric settings whose units are set by the code that reads them.
     */
    public static int thumbnailSize = 256;
    public static int progressUpdateInterval = 500;
    /**
     * Names of the three categories of hidden content: videos, images and files.
     */
    public static String videosFolderName = "Videos";
    public static String imagesFolderName = "Images";
    public static String filesFolderName = "Files";

    // Rate App Prefs
    public static String adsMainActivityPref = "pref_ads_main_activity";
    public static String rateAppPref = "pref_rate_app";
    public static String rateAppCountPref = "pref_rate_app_count";

    // Preferences
    public static String preferencesName = "preferences";
    /**
     * DialReceiver reads the value under this key and prefixes it with "#*" to build its dial
     * code.
     */
    public static String passwordKey = "password";
    public static String randomKeyboardKey = "random_keyboard";
    public static String questionKey = "question";
    public static String answerKey = "answer";
    public static String patternKey = "pattern";
    public static String patternVisibilityKey = "pattern_visibility";
    public static String unlockTypeKey = "unlock_type";
    public static String alertOnOffKey = "pref_alert_on_off";
    public static String deviceAdminKey = "device_admin";
    public static String hideAppKey = "pref_hide_app";
    public static String selectedAppColorKey = "pref_selected_app_color";
    public static String selectedAppColorDarkKey = "pref_selected_app_color_dark";
    public static String selectedAppNumberKey = "pref_selected_app_number";
    public static String intStorageNameKey = "pref_int_storage_name";
    public static String extStorageNameKey = "pref_ext_storage_name";
    public static String extStoragePathKey = "pref_ext_storage_path";
    public static String extUriTreeKey = "pref_ext_uri_tree";
    public static String fingerprintSupportedKey = "pref_fingerprint_supported";
    public static String fingerprintUnlockKey = "pref_fingerprint_unlock";
    public static String emailAddressKey = "pref_email_address";
    public static String fakeIconKey = "pref_fake_icon";
    public static String proAppPurchasedKey = "pref_pro_app_purchased";

    public static String appName = "APPLock";
    public static String appFolderName = ".APPLock";
    public static String alertsFolderName = ".Alerts";

}
