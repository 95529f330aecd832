/*
 * Turns each foreground window change into either nothing or a lock-screen launch. The event must
 * come from a real activity of another package. The package is then compared with frontPackage,
 * and appUnlocked is cleared when a different app takes the front. Finally the package is looked
 * up in AppLockDatabase. appUnlocked is static and shared with the lock screens: they set it, and
 * this service only clears it. The database is opened in onCreate, so events rely on onCreate
 * having run first.
 */
package com.dev.applicationlock;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityEvent;

import com.dev.applicationlock.activities.Activity_Navigation;
import com.dev.applicationlock.activities.Activity_Navigation_Hidden;
import com.dev.applicationlock.utils.AppLockDatabase;

/**
 * Watches which app comes to the front and shows the lock screen for locked apps.
 */
public class ServiceWindowChangeDetecting extends AccessibilityService {
    // Set by the lock screens after a right PIN or pattern, so the unlocked app is let through.
    public static boolean appUnlocked = false;
    // The last other app that came to the front; the flag holds only while it stays there.
    private String frontPackage = "";
    /**
     * Opened in onCreate and used on every qualifying event without a null check.
     */
    private AppLockDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        database = new AppLockDatabase(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes are handled, and only when both the package name and the class
        // name are present.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null || event.getClassName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        // The lock screens are this app's own windows; keyboards and popups are no activity.
        if (packageName.equals(getPackageName()) || !isActivity(packageName, event.getClassName().toString())) {
            return;
        }
        // This app's own windows have already returned above, so they never change frontPackage.
        // For example, after Bank is unlocked, a lock screen followed by Bank again keeps the
        // flag. If Chat comes to the front, the flag clears and Bank locks again.
        if (!packageName.equals(frontPackage)) {
            frontPackage = packageName;
            appUnlocked = false;
        }
        // An empty id means the package has no lock row, so nothing is started.
        if (appUnlocked || database.getAppLockIdByPackage(packageName).equals("")) {
            return;
        }
        // Falls back to the package name when the label lookup fails.
        String appName = packageName;
        try {
            appName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // While the icon is hidden the launcher entry is disabled and cannot be started.
        ComponentName navigation = new ComponentName(this, Activity_Navigation.class);
        boolean hidden = getPackageManager().getComponentEnabledSetting(navigation) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        Intent intent = new Intent(this, hidden ? Activity_Navigation_Hidden.class : Activity_Navigation.class);
        intent.putExtra("DATA", "from_service");
        intent.putExtra("APP_NAME", appName);
        intent.putExtra("APP_PACKAGE_NAME", packageName);
        // Required because the activity is started from a service context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns true only if the package manager knows the component as an activity. A popup class
     * such as a FrameLayout fails the lookup.
     */
    private boolean isActivity(String packageName, String className) {
        try {
            getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onInterrupt() {
    }
}
