/*
 * Exercises the screen that lists one vault folder of the Files tab, run under Robolectric against
 * real files on emulated external storage and real rows in AppLockDatabase. Each test seeds the
 * vault directory and the database the way the picker would, through hidden, then opens the screen
 * for the folder "Work" with open. It then acts on the list by tap, long press, the per-item
 * option dialog and the bottom selection bar. Results are checked on three sides at once: files on
 * disk, the rows counted by rows, and what the adapter and the empty-state views show. The helpers
 * idle and confirm from FilePickerTest are called after actions that post work or ask for
 * confirmation.
 */
package com.dev.applicationlock.vault.files;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.vault.VaultStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import static com.dev.applicationlock.vault.files.FilePickerTest.confirm;
import static com.dev.applicationlock.vault.files.FilePickerTest.idle;
import static com.dev.applicationlock.vault.VaultStandIns.pressAndHold;
import static com.dev.applicationlock.vault.files.FilePickerTest.make;
import static com.dev.applicationlock.vault.files.FilePickerTest.read;
import static com.dev.applicationlock.vault.files.FilePickerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A vault folder of the Files tab (Activity_File_Hidden with FOLDER_NAME) and what it does with its files. */
@RunWith(RobolectricTestRunner.class)
public class HiddenFilesTest {
    /**
     * External storage root: the base for original paths, and the place where unhidden files
     * reappear.
     */
    private File root;
    /**
     * Fixed vault location under root; the intent checks below expect paths ending in
     * "/.file/<name>", so it must match where the screen's files live.
     */
    private File vault;
    private AppLockDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs before storage or the database is touched, so everything after it works against
        // what it installs.
        VaultStandIns.install();
        root = Environment.getExternalStorageDirectory();
        vault = new File(root, ".APPLock/.applock_DoNotDelete/.file");
        // Same database the activity reads, so rows inserted here are what the screen lists.
        db = new AppLockDatabase(RuntimeEnvironment.getApplication());
    }

    /** A file as the picker leaves it: moved into the vault, with its "Files" row. */
    private File hidden(String originalPath, String text) throws IOException {
        File original = new File(root, originalPath);
        File file = make(vault, original.getName(), text);
        db.insertHiddenFile(original.getAbsolutePath(), file.getAbsolutePath(), "Work", "Files");
        return file;
    }

    /**
     * setup() runs create, start and resume, so the list is already loaded when the caller
     * inspects it; FOLDER_NAME picks which folder's rows are shown.
     */
    private Activity_File_Hidden open(String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_File_Hidden.class).putExtra("FOLDER_NAME", folder);
        return Robolectric.buildActivity(Activity_File_Hidden.class, intent).setup().get();
    }

    private int rows() {
        // Same folder and type that hidden writes, so this counts what the screen would list; the
        // cursor is closed before the count is returned.
        Cursor cursor = db.getHiddenFilesInFolder("Work", "Files");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Tapping a row outside selection mode opens its option dialog; the entry is then clicked by
     * view id, and idle follows before the caller checks what the click started.
     */
    private static void option(ListView list, int position, int id) {
        tap(list, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void listShowsEachFileWithIconAndSize() throws IOException {
        // Rows appear in the order hidden: notes.txt at position 0, report.pdf at 1.
        hidden("Docs/notes.txt", "hello");
        hidden("Docs/report.pdf", "pdf");
        ListView list = open("Work").findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("notes.txt", ((TextView) row.findViewById(R.id.textViewFolderName)).getText().toString());
        // "hello" is five bytes, so the size column reads "5B".
        assertEquals("5B", ((TextView) row.findViewById(R.id.textViewFolderItemCount)).getText().toString());
        ImageView icon = row.findViewById(R.id.imageViewCoverImage);
        // The icon is checked by the resource id Robolectric records for the drawable: a text icon
        // for .txt and a PDF icon for .pdf.
        assertEquals(R.drawable.ic_file_text, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewCoverImage);
        assertEquals(R.drawable.ic_file_pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyFolderShowsTheEmptyMessage() {
        Activity_File_Hidden activity = open("Work");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals("No hidden files found", ((TextView) activity.findViewById(R.id.textViewNoPhoto)).getText().toString());
    }

    @Test
    public void tapOffersUnhideOpenShareDeleteAndUnhideMovesItBack() throws IOException {
        File file = hidden("Docs/notes.txt", "hello");
        Activity_File_Hidden activity = open("Work");
        ListView list = activity.findViewById(R.id.listView1);
        tap(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("notes.txt", ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Unhide", ((TextView) dialog.findViewById(R.id.textViewHide)).getText().toString());
        assertTrue(dialog.findViewById(R.id.layOpen).isShown() && dialog.findViewById(R.id.layShare).isShown()
                && dialog.findViewById(R.id.layDelete).isShown());
        // The entry labelled "Unhide" has the id layHide.
        dialog.findViewById(R.id.layHide).performClick();
        idle();
        // Unhide asks for confirmation before it moves anything.
        confirm();

        assertFalse(file.exists());
        // the Docs folder was gone: unhide makes it again
        assertEquals("hello", read(new File(root, "Docs/notes.txt")));
        // With the last file unhidden the list empties and the empty message shows, yet the
        // activity stays open rather than finishing.
        assertEquals(0, rows());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNoPhoto).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openSendsAViewIntentOnTheHiddenFile() throws IOException {
        hidden("notes.txt", "hello");
        Activity_File_Hidden activity = open("Work");
        option(activity.findViewById(R.id.listView1), 0, R.id.layOpen);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI goes through the app's content provider, not a file path, and carries read
        // permission so the viewing app can open it.
        assertEquals("com.dev.applicationlock.provider", view.getData().getAuthority());
        // The path ends in the vault location, so the vault file is opened; the original at
        // root/notes.txt was never created.
        assertTrue(view.getData().getPath().endsWith("/.file/notes.txt"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareSendsTheHiddenFile() throws IOException {
        hidden("notes.txt", "hello");
        Activity_File_Hidden activity = open("Work");
        option(activity.findViewById(R.id.listView1), 0, R.id.layShare);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share uses ACTION_SEND_MULTIPLE even for a single file, with the URIs in EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.get(0).getPath().endsWith("/.file/notes.txt"));
    }

    @Test
    public void deleteRemovesFileAndRowAndLeavesNoSelectionBehind() throws IOException {
        File notes = hidden("notes.txt", "hello");
        hidden("report.pdf", "pdf");
        Activity_File_Hidden activity = open("Work");
        ListView list = activity.findViewById(R.id.listView1);
        option(list, 0, R.id.layDelete);
        confirm();
        assertFalse(notes.exists());
        assertEquals(1, rows());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());

        // After the delete, a long press on the one remaining row reads 1/1, so no stale selection
        // from the deleted index is counted and the total reflects the shrunk list.
        pressAndHold(list, 0);
        assertEquals("Select Files (1/1)", ((TextView) activity.findViewById(R.id.textViewSelectImages)).getText().toString());
    }

    @Test
    public void selectionBarUnhidesSharesAndDeletesSeveral() throws IOException {
        File notes = hidden("notes.txt", "hello");
        File report = hidden("report.pdf", "pdf");
        hidden("song.mp3", "mp3");
        // a newer report.pdf now stands where the hidden one came from
        make(root, "report.pdf", "newer");
        Activity_File_Hidden activity = open("Work");
        ListView list = activity.findViewById(R.id.listView1);
        TextView label = activity.findViewById(R.id.textViewSelectImages);

        // A long press enters selection mode and shows the bottom bar, counting 1 selected of 3.
        pressAndHold(list, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layBottomMenu).getVisibility());
        assertEquals("Select Files (1/3)", label.getText().toString());
        // In selection mode a tap adds row 1 instead of opening the option dialog.
        tap(list, 1);
        activity.findViewById(R.id.layShare).performClick();
        ArrayList<Uri> uris = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The bar's Hide entry unhides both selected files; unlike the single-item path, no
        // confirm is needed here.
        activity.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(new File(root, "notes.txt").exists());
        // root/report.pdf already holds "newer", so the unhidden copy is written beside it as
        // "report (1).pdf" rather than over it.
        assertEquals("newer", read(new File(root, "report.pdf")));
        assertEquals("pdf", read(new File(root, "report (1).pdf")));
        assertFalse(notes.exists() || report.exists());
        // Only song.mp3's row remains, and the bar is hidden once the action is done.
        assertEquals(1, rows());
        assertEquals(View.GONE, activity.findViewById(R.id.layBottomMenu).getVisibility());

        // The edit menu item re-enters selection mode with nothing selected; select-all then picks
        // the single remaining file, hence 1/1.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        activity.findViewById(R.id.imageViewSelectAll).performClick();
        assertEquals("Select Files (1/1)", label.getText().toString());
        activity.findViewById(R.id.layDelete).performClick();
        // Bulk delete also asks for confirmation, and the emptied screen still does not finish.
        confirm();
        assertFalse(new File(vault, "song.mp3").exists());
        assertEquals(0, rows());
        assertFalse(activity.isFinishing());
    }
}
