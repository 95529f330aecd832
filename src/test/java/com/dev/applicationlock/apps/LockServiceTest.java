/*
 * Feeds synthetic window-state events to ServiceWindowChangeDetecting and reads the intents it
 * starts from the application shadow. setUp installs Chat and Bank, locks Bank, and saves the PIN
 * 1234 (the digits tapped later) along with a question. It also resets the static appUnlocked,
 * which otherwise carries over between tests. front builds an event whose class is a registered
 * activity, so the service treats it as an app coming to the front.
 */
package com.dev.applicationlock.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityEvent;

import com.dev.applicationlock.ServiceWindowChangeDetecting;
import com.dev.applicationlock.activities.Activity_Login;
import com.dev.applicationlock.activities.Activity_Navigation;
import com.dev.applicationlock.activities.Activity_Navigation_Hidden;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accessibility service that puts the lock screen in front of locked apps. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private ServiceWindowChangeDetecting service;
    private ShadowApplication app;

    @Before
    public void setUp() {
        Apps.setUp();
        Apps.install("com.example.chat", "Chat");
        Apps.install("com.example.bank", "Bank");
        new AppLockDatabase(Apps.context()).insertAppLock("Bank", "com.example.bank");
        FileUtils.putStringPref(Apps.context(), AppConstants.passwordKey, "1234");
        FileUtils.putStringPref(Apps.context(), AppConstants.questionKey, "Q");
        // Static state outlives each test, so it is cleared before the service starts.
        ServiceWindowChangeDetecting.appUnlocked = false;
        // Runs onCreate, which opens the database the event handler reads.
        service = Robolectric.setupService(ServiceWindowChangeDetecting.class);
        app = shadowOf((android.app.Application) Apps.context());
    }

    @Test
    public void lockedAppStartsLockScreenUnlockedAppStartsNothing() {
        front("com.example.chat");
        // Chat has no lock, so nothing is started.
        assertNull(app.getNextStartedActivity());

        front("com.example.bank");
        Intent lock = app.getNextStartedActivity();
        // While the icon is shown, the lock goes through the main entry.
        assertEquals(Activity_Navigation.class.getName(), lock.getComponent().getClassName());
        assertEquals("from_service", lock.getStringExtra("DATA"));
        assertEquals("Bank", lock.getStringExtra("APP_NAME"));
        assertEquals("com.example.bank", lock.getStringExtra("APP_PACKAGE_NAME"));
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void rightPinLetsTheAppThroughUntilAnotherAppComesToFront() {
        front("com.example.bank");
        // The service's own intent is replayed into Activity_Navigation, which hands over to
        // Activity_Login.
        Activity_Navigation navigation = Robolectric.buildActivity(Activity_Navigation.class, app.getNextStartedActivity()).setup().get();
        Activity_Login login = (Activity_Login) Apps.startNext(navigation);
        // Taps 1, 2, 3, 4, matching the saved PIN. The button handlers are called with a null
        // view.
        login.BONE(null);
        login.BTWO(null);
        login.BTHREE(null);
        login.BFOUR(null);
        assertTrue(ServiceWindowChangeDetecting.appUnlocked);
        assertTrue(login.isFinishing());
        app.clearNextStartedActivities();

        // This app's window returns before frontPackage is touched, so Bank stays the front app
        // and coming back to it starts nothing.
        front(Apps.context().getPackageName());
        front("com.example.bank");
        assertNull(app.getNextStartedActivity());

        // Another app in front clears the flag, and Bank locks again on its return.
        front("com.example.chat");
        assertFalse(ServiceWindowChangeDetecting.appUnlocked);
        front("com.example.bank");
        assertEquals("com.example.bank", app.getNextStartedActivity().getStringExtra("APP_PACKAGE_NAME"));
    }

    @Test
    public void whileIconIsHiddenLockGoesThroughHiddenEntry() {
        // Disables the main entry as the hide-icon screen does, so the service must pick the
        // hidden entry.
        Apps.context().getPackageManager().setComponentEnabledSetting(new ComponentName(Apps.context(), Activity_Navigation.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        front("com.example.bank");
        Intent lock = app.getNextStartedActivity();
        assertEquals(Activity_Navigation_Hidden.class.getName(), lock.getComponent().getClassName());
        assertEquals("com.example.bank", lock.getStringExtra("APP_PACKAGE_NAME"));
    }

    @Test
    public void windowsThatAreNoActivityNeitherLockNorResetTheFlag() {
        front("com.example.bank");
        ServiceWindowChangeDetecting.appUnlocked = true;
        app.clearNextStartedActivities();
        // A keyboard or popup window of another package over the unlocked app.
        AccessibilityEvent popup = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        popup.setPackageName("com.example.chat");
        popup.setClassName("android.widget.FrameLayout");
        service.onAccessibilityEvent(popup);
        front("com.example.bank");
        assertTrue(ServiceWindowChangeDetecting.appUnlocked);
        assertNull(app.getNextStartedActivity());
    }

    private void front(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        // Own-package events return before the activity check. Other packages name the
        // MainActivity registered by Apps.install, so the isActivity check passes.
        event.setClassName(pkg.equals(Apps.context().getPackageName()) ? Activity_Login.class.getName() : pkg + ".MainActivity");
        service.onAccessibilityEvent(event);
    }
}
