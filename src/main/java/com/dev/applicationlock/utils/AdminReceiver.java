/*
 * Mirrors the device-admin state into a string preference. After the base receiver handles each
 * callback, it writes "true" on enable and "false" on disable under deviceAdminKey.
 */
package com.dev.applicationlock.utils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device admin that keeps the app from being uninstalled; Activity_Settings shows its state from
 * deviceAdminKey.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        FileUtils.putStringPref(context, AppConstants.deviceAdminKey, "true");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        FileUtils.putStringPref(context, AppConstants.deviceAdminKey, "false");
    }
}
