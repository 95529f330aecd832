/*
 * Drives the unlocked and locked app lists from the home screen against the real AppLockDatabase.
 * setUp installs two fake launcher apps, Chat and Bank; this app's own launcher entry makes a
 * third. Rows are read by asking the list adapter for fresh views, and the search view by
 * inflating the options menu into a detached MenuBuilder, so no test depends on layout passes.
 * After each toggle, Apps.fade lets the row fade end before the database and the list are checked.
 */
package com.dev.applicationlock.apps;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.Activity_Locked;
import com.dev.applicationlock.activities.Activity_UnLocked;
import com.dev.applicationlock.utils.AppLockDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists that lock and unlock apps, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppListsTest {
    private AppLockDatabase db;

    @Before
    public void setUp() {
        // Must run before any screen is opened. Without the saved e-mail, MainActivity finishes
        // into the setup screen.
        Apps.setUp();
        Apps.install("com.example.chat", "Chat");
        Apps.install("com.example.bank", "Bank");
        // Opens the same database the screens use, so inserts made here are visible to the lists.
        db = new AppLockDatabase(Apps.context());
    }

    @Test
    public void lockAppsListsUnlockedLauncherAppsAndLocksToggledRow() {
        db.insertAppLock("Bank", "com.example.bank");
        Activity unlocked = Apps.open(R.id.buttonUnlockedApps);
        assertTrue(unlocked instanceof Activity_UnLocked);
        // Sorted by label; the locked Bank is left out. This app's own launcher entry is listed too.
        assertEquals(List.of("App Lock", "Chat"), labels(unlocked));

        // Row 1 is Chat, since the list is App Lock then Chat.
        row(unlocked, 1).findViewById(R.id.checkBox).performClick();
        Apps.fade();
        assertTrue(!db.getAppLockIdByPackage("com.example.chat").equals(""));
        assertEquals(List.of("App Lock"), labels(unlocked));
    }

    @Test
    public void lockedAppsListsLocksWithLabelAndIconAndRemovesToggledLock() {
        db.insertAppLock("Chat", "com.example.chat");
        db.insertAppLock("Bank", "com.example.bank");
        Activity locked = Apps.open(R.id.buttonLockedApps);
        assertTrue(locked instanceof Activity_Locked);
        assertEquals(List.of("Bank", "Chat"), labels(locked));
        View first = row(locked, 0);
        // A locked row must show the app's icon as well as its label.
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.imageView2)).getDrawable());
        assertTrue(((SwitchCompat) first.findViewById(R.id.checkBox)).isChecked());

        first.findViewById(R.id.checkBox).performClick();
        Apps.fade();
        assertEquals("", db.getAppLockIdByPackage("com.example.bank"));
        assertEquals(List.of("Chat"), labels(locked));
    }

    @Test
    public void rowTogglesWithinOneFadeEachHitTheirOwnApp() {
        // With no locks the list is App Lock, Bank, Chat. Rows 1 and 2 are tapped before a single
        // fade, and each tap must lock its own app.
        Activity unlocked = Apps.open(R.id.buttonUnlockedApps);
        row(unlocked, 1).findViewById(R.id.checkBox).performClick();
        row(unlocked, 2).findViewById(R.id.checkBox).performClick();
        Apps.fade();
        assertTrue(!db.getAppLockIdByPackage("com.example.bank").equals(""));
        assertTrue(!db.getAppLockIdByPackage("com.example.chat").equals(""));
        assertEquals(List.of("App Lock"), labels(unlocked));

        Activity locked = Apps.open(R.id.buttonLockedApps);
        // Row 0 is Bank when it is tapped. The search then filters the list to Chat before the
        // fade ends, and the unlock must still go to Bank.
        row(locked, 0).findViewById(R.id.checkBox).performClick();
        search(locked).setQuery("ch", false);
        Apps.fade();
        assertEquals("", db.getAppLockIdByPackage("com.example.bank"));
        assertTrue(!db.getAppLockIdByPackage("com.example.chat").equals(""));
        assertEquals(List.of("Chat"), labels(locked));

        View chat = row(locked, 0);
        // Two taps within one fade still end with Chat's lock removed and the list empty.
        chat.findViewById(R.id.checkBox).performClick();
        chat.findViewById(R.id.checkBox).performClick();
        Apps.fade();
        assertEquals("", db.getAppLockIdByPackage("com.example.chat"));
        assertEquals(List.of(), labels(locked));
    }

    @Test
    public void lockedAppsLeaveOutUninstalledAppSoSearchAndToggleHitTheRightLock() {
        db.insertAppLock("Chat", "com.example.chat");
        db.insertAppLock("Bank", "com.example.bank");
        // Bank keeps its lock row but is no longer installed. The list leaves it out, so row 0 is
        // Chat both before and after the search, and the tap must hit Chat's lock.
        shadowOf(Apps.context().getPackageManager()).removePackage("com.example.bank");
        Activity locked = Apps.open(R.id.buttonLockedApps);
        assertEquals(List.of("Chat"), labels(locked));
        search(locked).setQuery("ch", false);
        assertEquals(List.of("Chat"), labels(locked));

        row(locked, 0).findViewById(R.id.checkBox).performClick();
        Apps.fade();
        assertEquals("", db.getAppLockIdByPackage("com.example.chat"));
        assertTrue(!db.getAppLockIdByPackage("com.example.bank").equals(""));
    }

    @Test
    public void searchNarrowsBothListsByLabelIgnoringCase() {
        db.insertAppLock("Chat", "com.example.chat");
        db.insertAppLock("Bank", "com.example.bank");
        Activity locked = Apps.open(R.id.buttonLockedApps);
        // The upper-case query still matches "Chat".
        search(locked).setQuery("CH", false);
        assertEquals(List.of("Chat"), labels(locked));

        db.clearAppLocks();
        Activity unlocked = Apps.open(R.id.buttonUnlockedApps);
        // Of App Lock, Bank and Chat, only "Bank" contains "an".
        search(unlocked).setQuery("an", false);
        assertEquals(List.of("Bank"), labels(unlocked));
        search(unlocked).setQuery("", false);
        // An empty query restores all three apps.
        assertEquals(3, labels(unlocked).size());
    }

    @Test
    public void emptyListsShowTheirMessages() {
        // With no locks, the locked list shows its empty message.
        Activity locked = Apps.open(R.id.buttonLockedApps);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals(locked.getString(R.string.msgNoLockedApps), ((TextView) locked.findViewById(R.id.textViewNoPhoto)).getText().toString());

        db.insertAppLock("Chat", "com.example.chat");
        db.insertAppLock("Bank", "com.example.bank");
        // Locking all three apps, this one included, leaves the unlocked list empty.
        db.insertAppLock("App Lock", Apps.context().getPackageName());
        Activity unlocked = Apps.open(R.id.buttonUnlockedApps);
        assertEquals(View.VISIBLE, unlocked.findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals(unlocked.getString(R.string.msgAllLockedApps), ((TextView) unlocked.findViewById(R.id.textViewNoPhoto)).getText().toString());
    }

    /**
     * Calls onCreateOptionsMenu on a menu that is not attached to any toolbar, and returns the
     * search item's action view.
     */
    private static SearchView search(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.menu_search).getActionView();
    }

    /**
     * A null convertView makes the adapter build a new row, so the row reflects the adapter's
     * current data.
     */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.ListView1);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Labels are returned in adapter order, which is the order the tests compare.
     */
    private static List<String> labels(Activity activity) {
        ListView list = activity.findViewById(R.id.ListView1);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) row(activity, i).findViewById(R.id.textViewName)).getText().toString());
        }
        return labels;
    }
}
