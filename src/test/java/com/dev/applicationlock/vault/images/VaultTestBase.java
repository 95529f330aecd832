/*
 * Sets up a Robolectric device for the vault tests and gives subclasses helpers to seed files and
 * read back state. Before each test, setUpDevice grants storage write permission, stores the email
 * preference, calls VaultStandIns.install, creates the vault folder on external storage and opens
 * AppLockDatabase, and every helper relies on those fields. image and hidden seed the two sides of
 * a hide, and count and mediaRows read the database and MediaStore back. openVault, start and next
 * drive activities, draining the main looper after each start so posted work has run before any
 * assertion.
 */
package com.dev.applicationlock.vault.images;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.MainActivity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.dev.applicationlock.vault.Activity_Vault;
import com.dev.applicationlock.vault.VaultStandIns;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

/** Device setup shared by the vault tests: storage, MediaStore, an unlocked user, sync tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class VaultTestBase {
    /**
     * Reset by setUpDevice before every test; the helpers read them, so none may be called before
     * it has run.
     */
    Context app;
    File ext, vaultDir;
    AppLockDatabase db;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Written before any activity is built, so every screen the test starts reads this
        // preference already set.
        FileUtils.putStringPref(app, AppConstants.emailAddressKey, "me@example.com");
        VaultStandIns.install();
        ext = Environment.getExternalStorageDirectory();
        // The hidden folder that Activity_Login creates at sign-in.
        vaultDir = new File(ext, ".APPLock/.applock_DoNotDelete/.file");
        // mkdirs returns false when the folder already exists, and the result is ignored, so a
        // folder left over does not fail setup.
        vaultDir.mkdirs();
        db = new AppLockDatabase(app);
    }

    /** An image file on external storage with its MediaStore row. */
    String image(String dir, String name, long modified) throws IOException {
        return VaultStandIns.mediaFile(dir, name, modified, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
    }

    /** A file already in the vault folder with its hidden-file row, as a hide leaves it. */
    String hidden(String name, String oldPath, String folder) throws IOException {
        File file = new File(vaultDir, name);
        // Creates an empty file; if one already exists the false result is ignored and the
        // existing file is kept.
        file.createNewFile();
        // oldPath need not exist on disk; only this row records where the file came from.
        db.insertHiddenFile(oldPath, file.getPath(), folder, AppConstants.imagesFolderName);
        return file.getPath();
    }

    /**
     * args fill the ? placeholders in order; try-with-resources closes the cursor even when
     * getCount throws.
     */
    int count(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    int mediaRows(String path) {
        // Matches the _data column exactly, so path must be the same absolute string the row was
        // inserted with.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    /** MainActivity's vault entry, with an optional VALUE extra. */
    ActivityController<Activity_Vault> openVault(String value) {
        // Reaches Activity_Vault through a real click on the vault button, so the test starts the
        // intent MainActivity builds and not a hand-made one.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buttonVault).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // With a null value the intent is started exactly as MainActivity built it.
        if (value != null) intent.putExtra("VALUE", value);
        return start(Activity_Vault.class, intent);
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup runs create, start and resume; idle then runs whatever those steps posted to the
        // main looper.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Starts the screen that activity just asked for, checking it is of the expected type. */
    <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a name mismatch if a different screen was started; if nothing was started the
        // intent is null and this line throws NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Returns the first attached fragment that is an instance of type, subclasses included, and
     * throws AssertionError when none is attached.
     */
    static <T extends Fragment> T fragment(Activity_Vault vault, Class<T> type) {
        for (Fragment f : vault.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if root has no such view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task already due on the main looper, so posted UI updates and callbacks finish
     * before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
