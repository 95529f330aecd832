/*
 * Checks Activity_Hide_App_Icon against package-manager state. Its switch must disable all eight
 * launcher entries and store "true" under hideAppKey. Reopening the screen must show the switch
 * on, and turning it off must re-enable the main entry and store "false". The manage-space link
 * must open this app's details settings and finish the screen. setUp opens a fresh screen from
 * home for each test.
 */
package com.dev.applicationlock.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.Activity_Hide_App_Icon;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hide-icon screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HideIconTest {
    /**
     * Suffixes appended to the package name. The first lies under activities and the rest directly
     * under the package; for example, ".Activity_Navigation_Clock" becomes the package plus that
     * suffix.
     */
    private static final String[] ENTRIES = {".activities.Activity_Navigation", ".Activity_Navigation_Clock",
            ".Activity_Navigation_Calculator", ".Activity_Navigation_Notes", ".Activity_Navigation_Weather",
            ".Activity_Navigation_Calendar", ".Activity_Navigation_Browser", ".Activity_Navigation_Radio"};
    private PackageManager pm;
    private Activity_Hide_App_Icon hide;

    @Before
    public void setUp() {
        Apps.setUp();
        pm = Apps.context().getPackageManager();
        hide = Apps.open(R.id.buttonHideAppIcon);
    }

    @Test
    public void switchHidesEveryLauncherEntryAndShowsTheMainOneAgain() {
        ((SwitchCompat) hide.findViewById(R.id.SwitchHideApp)).performClick();
        for (String entry : ENTRIES) {
            // The entry is passed as the failure message, so a failure names the entry that stayed
            // enabled.
            assertEquals(entry, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component(entry)));
        }
        assertEquals("true", FileUtils.getStringPref(hide, AppConstants.hideAppKey, ""));

        // Reopening from home checks that the switch state is restored from the saved preference.
        hide = Apps.open(R.id.buttonHideAppIcon);
        SwitchCompat hideSwitch = hide.findViewById(R.id.SwitchHideApp);
        assertTrue(hideSwitch.isChecked());
        hideSwitch.performClick();
        // Only the main entry is checked after turning the switch off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(component(ENTRIES[0])));
        assertEquals("false", FileUtils.getStringPref(hide, AppConstants.hideAppKey, ""));
    }

    @Test
    public void manageSpaceOpensThisAppsDetailsSettings() {
        hide.findViewById(R.id.textViewTryManageSpace).performClick();
        Intent details = shadowOf(hide).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + hide.getPackageName(), details.getDataString());
        // The screen finishes after handing over to settings.
        assertTrue(hide.isFinishing());
    }

    private ComponentName component(String entry) {
        // The class name is the package name with the suffix appended.
        return new ComponentName(hide.getPackageName(), hide.getPackageName() + entry);
    }
}
