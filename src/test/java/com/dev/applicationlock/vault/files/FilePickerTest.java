/*
 * Checks the vault's file picker end to end. openPicker starts Activity_File_Hidden for folder
 * "Work" and follows its add button to Activity_File_Picker. The tests then browse external
 * storage, select files, and hide, delete, open or share them. Each test builds a small tree with
 * make, and setUp creates the vault directory so hidden files have a place to go. Outcomes are
 * checked on disk, in the picker's list and labels, in the intents it starts, and in the
 * hidden-files rows that AppLockDatabase returns for folder "Work" and type "Files".
 */
package com.dev.applicationlock.vault.files;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.vault.VaultStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dev.applicationlock.vault.VaultStandIns.pressAndHold;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vault's Files tab opens Activity_File_Hidden; its add button opens the picker. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private File root;
    private File vault;

    @Before
    public void setUp() throws Exception {
        // Must run before any screen starts, so tasks run in place and FileProvider resolves
        // against this test's storage.
        VaultStandIns.install();
        root = Environment.getExternalStorageDirectory();
        // made by the login screen on first unlock
        vault = new File(root, ".APPLock/.applock_DoNotDelete/.file");
        vault.mkdirs();
    }


    /**
     * path may include directories, for example "Docs/Sub/b.txt", which are created as needed; the
     * text is written in the platform's default charset.
     */
    static File make(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(ListView list, int position) {
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }


    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The picker's adapter holds File objects, so their names show the listing as the user
            // sees it.
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Opens the picker the way the Files tab's folder screen does. */
    private Activity_File_Picker openPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_File_Hidden.class)
                .putExtra("FOLDER_NAME", "Work");
        // The folder screen's controller is not kept, so the picker is checked on its own.
        ActivityController<Activity_File_Hidden> hidden = Robolectric.buildActivity(Activity_File_Hidden.class, intent).setup();
        hidden.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(hidden.get()).getNextStartedActivity();
        // The picker is started from the exact intent the folder screen fired, extras included.
        return Robolectric.buildActivity(Activity_File_Picker.class, next).setup().get();
    }

    /** Taps the file row and one entry of the options dialog. */
    private static void option(ListView list, int position, int id) {
        tap(list, position);
        // Tapping a file row opens an options dialog, and id picks the entry inside it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void pickAndHideMovesSelectedFilesIntoTheVault() throws IOException {
        File a = make(root, "Docs/a.txt", "hello");
        File b = make(root, "Docs/b.pdf", "pdf");
        make(root, "Music/song.mp3", "mp3");
        make(root, "readme.txt", "read");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_File_Hidden.class)
                .putExtra("FOLDER_NAME", "Work");
        ActivityController<Activity_File_Hidden> hidden = Robolectric.buildActivity(Activity_File_Hidden.class, intent).setup();
        hidden.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(hidden.get()).getNextStartedActivity();
        assertEquals(Activity_File_Picker.class.getName(), next.getComponent().getClassName());
        // The picker must carry the folder name on, since the hidden files are recorded under it.
        assertEquals("Work", next.getStringExtra("FOLDER_NAME"));

        Activity_File_Picker picker = Robolectric.buildActivity(Activity_File_Picker.class, next).setup().get();
        ListView list = picker.findViewById(R.id.listView1);
        // At the top the title is the storage root's own name, and inside a folder it is that
        // folder's name.
        assertEquals(root.getName(), picker.getTitle().toString());
        // Folders and files are listed together in this order.
        assertEquals(Arrays.asList("Docs", "Music", "readme.txt"), names(list));
        tap(list, 0);
        assertEquals("Docs", picker.getTitle().toString());
        assertEquals(Arrays.asList("a.txt", "b.pdf"), names(list));
        picker.onBackPressed();
        assertEquals(Arrays.asList("Docs", "Music", "readme.txt"), names(list));
        // Enters Docs again after going back, so the selection below acts on a.txt and b.pdf.
        tap(list, 0);

        // Turning on edit mode shows the bottom menu, and row taps then toggle selection instead
        // of opening options.
        shadowOf(picker).clickMenuItem(R.id.action_edit);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.layBottomMenu).getVisibility());
        tap(list, 0);
        tap(list, 1);
        picker.findViewById(R.id.layHide).performClick();
        idle();

        // Hiding moves each file: the original goes away and the vault holds it with its content.
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals("hello", read(new File(vault, "a.txt")));
        assertTrue(new File(vault, "b.pdf").exists());
        Cursor cursor = new AppLockDatabase(picker).getHiddenFilesInFolder("Work", "Files");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // Each row records where the file came from and where it went, as absolute paths, with
        // a.txt first.
        assertEquals(a.getAbsolutePath(), cursor.getString(cursor.getColumnIndex("HiddenFilesOldName")));
        assertEquals(new File(vault, "a.txt").getAbsolutePath(), cursor.getString(cursor.getColumnIndex("HiddenFilesNewName")));
        // Docs held only the two hidden files, so it is now empty and edit mode has ended.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, picker.findViewById(R.id.layBottomMenu).getVisibility());

        // back on the folder screen the two files are listed
        hidden.pause().resume();
        assertEquals(2, ((ListView) hidden.get().findViewById(R.id.listView1)).getAdapter().getCount());
    }

    static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    @Test
    public void hideWithNothingSelectedOnlyToasts() throws IOException {
        File a = make(root, "a.txt", "a");
        Activity_File_Picker picker = openPicker();
        shadowOf(picker).clickMenuItem(R.id.action_edit);
        picker.findViewById(R.id.layHide).performClick();
        idle();
        // With nothing selected, hide shows a toast and touches neither the disk nor the database.
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        assertEquals(0, new AppLockDatabase(picker).getHiddenFilesInFolder("Work", "Files").getCount());
    }

    @Test
    public void deleteRemovesTheFileFromDisk() throws IOException {
        File a = make(root, "a.txt", "a");
        make(root, "b.txt", "b");
        Activity_File_Picker picker = openPicker();
        ListView list = picker.findViewById(R.id.listView1);
        option(list, 0, R.id.layDelete);
        // Delete waits for the confirm dialog, and only OK removes the file and refreshes the
        // list.
        confirm();
        assertFalse(a.exists());
        assertEquals(Arrays.asList("b.txt"), names(list));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void openSendsAViewIntentOnAContentUri() throws IOException {
        make(root, "Docs/a.txt", "a");
        Activity_File_Picker picker = openPicker();
        ListView list = picker.findViewById(R.id.listView1);
        // Enters Docs first, so row 0 is a.txt when its options open.
        tap(list, 0);
        option(list, 0, R.id.layOpen);
        Intent view = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The file is offered through the app's FileProvider authority, not as a file path.
        assertEquals("com.dev.applicationlock.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Docs/a.txt"));
        // The viewer needs this grant to read the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareSendsTheFile() throws IOException {
        make(root, "a.txt", "a");
        Activity_File_Picker picker = openPicker();
        option(picker.findViewById(R.id.listView1), 0, R.id.layShare);
        Intent share = shadowOf(picker).getNextStartedActivity();
        // Sharing uses the multiple-file action even for a single file.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/a.txt"));
    }

    @Test
    public void longPressAfterADeleteSelectsJustThatFile() throws IOException {
        make(root, "a.txt", "a");
        File b = make(root, "b.txt", "b");
        Activity_File_Picker picker = openPicker();
        ListView list = picker.findViewById(R.id.listView1);
        option(list, 0, R.id.layDelete);
        confirm();
        // After the delete only b.txt remains, so the long press selects it and turns on
        // selection.
        pressAndHold(list, 0);
        // The label counts selected rows over all rows, so 1/1 means b.txt alone.
        assertEquals("Select Files (1/1)", ((TextView) picker.findViewById(R.id.textViewSelectImages)).getText().toString());
        picker.findViewById(R.id.layHide).performClick();
        idle();
        assertFalse(b.exists());
        assertTrue(new File(vault, "b.txt").exists());
        assertEquals(1, new AppLockDatabase(picker).getHiddenFilesInFolder("Work", "Files").getCount());
    }

    @Test
    public void selectAllTakesTheFilesAndLeavesSubfoldersInPlace() throws IOException {
        File a = make(root, "Docs/a.txt", "a");
        File b = make(root, "Docs/Sub/b.txt", "b");
        Activity_File_Picker picker = openPicker();
        ListView list = picker.findViewById(R.id.listView1);
        TextView label = picker.findViewById(R.id.textViewSelectImages);
        tap(list, 0);
        // Inside Docs the subfolder is listed before the file.
        assertEquals(Arrays.asList("Sub", "a.txt"), names(list));
        shadowOf(picker).clickMenuItem(R.id.action_edit);
        View selectAll = picker.findViewById(R.id.imageViewSelectAll);
        selectAll.performClick();
        // Select all takes only files, so one of the two rows is selected, and the folder is left
        // out.
        assertEquals("Select Files (1/2)", label.getText().toString());
        selectAll.performClick();
        // A second press clears the selection, and the third below selects the file again before
        // hiding.
        assertEquals("Select Files (0/2)", label.getText().toString());
        selectAll.performClick();
        picker.findViewById(R.id.layHide).performClick();
        idle();

        assertFalse(a.exists());
        assertTrue(new File(vault, "a.txt").exists());
        assertTrue(b.exists());
        // Only a.txt moves; Sub and the file inside it stay where they were.
        assertFalse(new File(vault, "Sub").exists());
        assertEquals(1, new AppLockDatabase(picker).getHiddenFilesInFolder("Work", "Files").getCount());
        // After the hide the folder is the only row left.
        assertEquals(Arrays.asList("Sub"), names(list));
    }

    @Test
    public void hideOnAWorkerThreadLeavesTheListToTheUiThread() throws Exception {
        File a = make(root, "a.txt", "a");
        make(root, "b.txt", "b");
        Activity_File_Picker picker = openPicker();
        ListView list = picker.findViewById(R.id.listView1);
        // as on a device, the task's work runs on a thread of its own
        VaultStandIns.runTasksOnWorkerThreads(() -> { });
        pressAndHold(list, 0);
        picker.findViewById(R.id.layHide).performClick();

        // the worker is done; until the UI thread takes its result the list shows both files
        assertFalse(a.exists());
        // The worker has already moved the file, but the list changes only when the main looper
        // runs the posted result.
        assertEquals(2, list.getAdapter().getCount());
        idle();
        // After idle the hidden file is gone from the list and b.txt remains.
        assertEquals(Arrays.asList("b.txt"), names(list));
        assertEquals(1, new AppLockDatabase(picker).getHiddenFilesInFolder("Work", "Files").getCount());
    }

    @Test
    public void backAtTheStorageRootClosesThePicker() throws IOException {
        make(root, "a.txt", "a");
        Activity_File_Picker picker = openPicker();
        // At the storage root there is no parent to go back to, so back closes the picker.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void emptyFolderShowsNoFilesFound() {
        new File(root, "Empty").mkdirs();
        Activity_File_Picker picker = openPicker();
        ListView list = picker.findViewById(R.id.listView1);
        // The root holds the Empty folder, so the message stays hidden there.
        assertEquals(View.GONE, picker.findViewById(R.id.textViewNoFilesFound).getVisibility());
        tap(list, 0);
        // Opening the folder with nothing inside shows the no-files message.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.textViewNoFilesFound).getVisibility());
    }
}
