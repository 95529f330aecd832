/*
 * Drives the vault's video screens end to end under Robolectric. Gallery videos are seeded as
 * files with MediaStore rows, and hidden ones as vault files with hidden-file rows. Each test
 * clicks through Activity_Videos_Hidden, the gallery folder and video grids and the two pagers,
 * then checks files, MediaStore rows, hidden-file rows, share intents and view state. setUp
 * rebuilds permissions, the vault folder and the database before every test. The helpers move
 * between screens by reading the intent an activity just started and building that activity,
 * idling the main looper after each step so hide, unhide and delete work has finished before
 * anything is checked.
 */
package com.dev.applicationlock.vault.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.vault.VaultStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The vault's Videos tab opens Activity_Videos_Hidden with FOLDER_NAME; everything else is reached
 * from there by clicking. Video files live on the host's external storage with MediaStore rows.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    /**
     * Reset by setUp before each test; trip is the absolute path of Movies/Trip on external
     * storage, the folder that most seeded videos and old paths point into.
     */
    Context app;
    File ext, vaultDir;
    AppLockDatabase db;
    String trip;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VaultStandIns.install();
        ext = Environment.getExternalStorageDirectory();
        // The hidden folder that Activity_Login creates at sign-in.
        vaultDir = new File(ext, ".APPLock/.applock_DoNotDelete/.file");
        vaultDir.mkdirs();
        db = new AppLockDatabase(app);
        trip = new File(ext, "Movies/Trip").getPath();
    }

    // ---- jobs ----

    @Test
    public void hideGalleryVideosFromTheGrid() throws IOException {
        // Two videos in Trip and one in Camera give two gallery folders; only Trip's two are
        // selected and hidden.
        String a = video("Movies/Trip", "a.mp4", 1), b = video("Movies/Trip", "b.mp4", 2);
        video("DCIM/Camera", "c.mp4", 3);
        Activity_Videos_Hidden hidden = openHidden("Holiday");
        hidden.findViewById(R.id.fab).performClick();

        Activity_Videos_Gallery_Folders folders = next(hidden, Activity_Videos_Gallery_Folders.class);
        assertEquals("Holiday", folders.getIntent().getStringExtra("FOLDER_NAME"));
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        // One entry per folder that holds a video: Trip and Camera.
        assertEquals(2, folderGrid.getAdapter().getCount());
        // The test expects Trip at position 1; the FOLDER_PATH check after next fails if the
        // folders come in another order.
        folderGrid.performItemClick(null, 1, 0);

        Activity_Videos_Gallery_Videos gallery = next(folders, Activity_Videos_Gallery_Videos.class);
        assertEquals(trip, gallery.getIntent().getStringExtra("FOLDER_PATH"));
        GridView grid = gallery.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        // The long press on 0 starts selection with one video, and the plain click on 1 then adds
        // the other, so both are selected.
        longPress(grid, 0);
        grid.performItemClick(null, 1, 0);
        gallery.findViewById(R.id.layHide).performClick();
        // The hide has only finished once the looper has run.
        idle();

        // Each video must be gone from its old place, appear under the same name in the vault
        // folder, lose its MediaStore row and have exactly one hidden row holding both paths, the
        // folder Holiday and the type Videos.
        for (String path : new String[]{a, b}) {
            assertFalse(new File(path).exists());
            assertTrue(new File(vaultDir, new File(path).getName()).exists());
            assertEquals(0, mediaRows(path));
            assertEquals(1, rows("HiddenFilesOldName=? and HiddenFilesNewName=? and HiddenFilesFolderName='Holiday' and HiddenFilesType='Videos'",
                    path, new File(vaultDir, new File(path).getName()).getPath()));
        }
        // After a successful hide the gallery closes itself.
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void hideGalleryVideoFromThePager() throws IOException {
        String a = video("Movies/Trip", "a.mp4", 1), b = video("Movies/Trip", "b.mp4", 2);
        // The grid lists newest first, so with a modified at 1 and b at 2, b is at 0 and position
        // 1 opens a, as the title check confirms.
        Activity_Videos_Gallery_Videos_Single pager = galleryPager("Holiday", 1);
        assertEquals("a.mp4", text(pager, R.id.textView2));

        // linearLayout1 hides only the video on screen.
        pager.findViewById(R.id.linearLayout1).performClick();
        idle();

        assertFalse(new File(a).exists());
        assertTrue(new File(vaultDir, "a.mp4").exists());
        assertEquals(0, mediaRows(a));
        assertEquals(1, rows("HiddenFilesOldName=? and HiddenFilesFolderName='Holiday' and HiddenFilesType='Videos'", a));
        // b is untouched, and the pager drops from two pages to one.
        assertTrue(new File(b).exists());
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void deleteGalleryVideosFromTheGridAndThePager() throws IOException {
        String a = video("Movies/Trip", "a.mp4", 1), b = video("Movies/Trip", "b.mp4", 2);
        video("Movies/Trip", "c.mp4", 3);
        Activity_Videos_Gallery_Videos gallery = gallery("Holiday");
        // Grid order is c (3), b (2), a (1), so holding position 2 selects only a.
        longPress(gallery.findViewById(R.id.gridView1), 2);
        gallery.findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(new File(a).exists());
        assertEquals(0, mediaRows(a));
        // The grid refreshes to the two that are left, c and b.
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridView1)).getAdapter().getCount());

        ((GridView) gallery.findViewById(R.id.gridView1)).performItemClick(null, 1, 0);
        // With a gone, position 1 is b; linearLayout3 deletes it after the confirmation.
        Activity_Videos_Gallery_Videos_Single pager = next(gallery, Activity_Videos_Gallery_Videos_Single.class);
        pager.findViewById(R.id.linearLayout3).performClick();
        confirm();
        assertFalse(new File(b).exists());
        assertEquals(0, mediaRows(b));
        // Deleting gallery videos never writes hidden-file rows, so the table stays empty.
        assertEquals(0, rows("1=1"));
    }

    @Test
    public void shareGalleryVideosFromTheGridAndThePager() throws IOException {
        video("Movies/Trip", "a.mp4", 1);
        video("Movies/Trip", "b.mp4", 2);
        Activity_Videos_Gallery_Videos gallery = gallery("Holiday");
        GridView grid = gallery.findViewById(R.id.gridView1);
        // Position 0 is b and 1 is a, so the share lists b then a, in grid order.
        longPress(grid, 0);
        grid.performItemClick(null, 1, 0);
        gallery.findViewById(R.id.layShare).performClick();
        assertShared(gallery, "Movies/Trip/b.mp4", "Movies/Trip/a.mp4");

        // Back clears the selection, so the next click on position 1 opens the pager instead of
        // toggling a selection.
        gallery.onBackPressed();
        grid.performItemClick(null, 1, 0);
        Activity_Videos_Gallery_Videos_Single pager = next(gallery, Activity_Videos_Gallery_Videos_Single.class);
        // linearLayout2 shares only the video on screen, a.
        pager.findViewById(R.id.linearLayout2).performClick();
        assertShared(pager, "Movies/Trip/a.mp4");
    }

    @Test
    public void hiddenGridShowsTheFolderAndAnEmptyMessage() throws IOException {
        Activity_Videos_Hidden empty = openHidden("Holiday");
        // With no rows for the folder the empty layout and its message are shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals("No hidden videos found", text(empty, R.id.textViewNoPhoto));

        hidden("a.mp4", trip + "/a.mp4", "Holiday");
        hidden("b.mp4", trip + "/b.mp4", "Holiday");
        // c belongs to Other, so only two of the three rows are listed under Holiday, and the
        // screen title is the folder name.
        hidden("c.mp4", trip + "/c.mp4", "Other");
        Activity_Videos_Hidden full = openHidden("Holiday");
        assertEquals("Holiday", full.getTitle());
        assertEquals(View.GONE, full.findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals(2, ((GridView) full.findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void hiddenPagerPagesAndATapPlaysTheVideo() throws IOException {
        hidden("a.mp4", trip + "/a.mp4", "Holiday");
        String b = hidden("b.mp4", trip + "/b.mp4", "Holiday");
        Activity_Videos_Hidden_Single pager = hiddenPager("Holiday", 0);
        ViewPager viewPager = pager.findViewById(R.id.viewpager);
        assertEquals("a.mp4", text(pager, R.id.textView2));
        // Jumps without smooth scrolling; the idle lets the pager update the title to page 1.
        viewPager.setCurrentItem(1, false);
        idle();
        assertEquals("b.mp4", text(pager, R.id.textView2));

        // Clicking the page on screen starts Video_Player_Activity with the vault path as
        // VIDEO_LINK, and the player hands that path to its VideoView.
        shownPage(viewPager).performClick();
        Intent play = shadowOf(pager).getNextStartedActivity();
        assertEquals(Video_Player_Activity.class.getName(), play.getComponent().getClassName());
        assertEquals(b, play.getStringExtra("VIDEO_LINK"));
        Video_Player_Activity player = Robolectric.buildActivity(Video_Player_Activity.class, play).setup().get();
        assertEquals(b, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void unhideHiddenVideosFromTheGridAndThePager() throws IOException {
        String a = hidden("a.mp4", trip + "/a.mp4", "Holiday");
        String b = hidden("b.mp4", trip + "/b.mp4", "Holiday");
        String c = hidden("c.mp4", trip + "/c.mp4", "Holiday");
        // Newer files now stand at b's and c's original paths; each video lands beside them.
        for (String name : new String[]{"b.mp4", "c.mp4"}) {
            new File(trip).mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(trip, name))) {
                // One byte marks the newer file: a length of 1 later proves it was not overwritten
                // by a hidden video, which holds three bytes.
                out.write(7);
            }
        }
        Activity_Videos_Hidden grid = openHidden("Holiday");
        // Positions 0 and 1 select a and b; c stays hidden for the pager step.
        longPress(grid.findViewById(R.id.gridView1), 0);
        ((GridView) grid.findViewById(R.id.gridView1)).performItemClick(null, 1, 0);
        grid.findViewById(R.id.layHide).performClick();
        idle();
        assertFalse(new File(a).exists() || new File(b).exists());
        // a comes back under its own name, while b collides with the newer b.mp4 and returns as b
        // (1).mp4; both restored paths are passed to the media scanner.
        for (String name : new String[]{"a.mp4", "b (1).mp4"}) {
            assertTrue(new File(trip, name).exists());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(trip + "/" + name));
        }
        assertEquals(1, new File(trip, "b.mp4").length());
        // Only c's row is left.
        assertEquals(1, rows("1=1"));

        ((GridView) grid.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        // c is now the only item, at position 0.
        Activity_Videos_Hidden_Single pager = next(grid, Activity_Videos_Hidden_Single.class);
        pager.findViewById(R.id.linearLayout1).performClick();
        idle();
        // The same collision rule gives c (1).mp4; a pager unhide that succeeds removes the row
        // and closes the pager.
        assertTrue(new File(trip, "c (1).mp4").exists());
        assertEquals(1, new File(trip, "c.mp4").length());
        assertFalse(new File(c).exists());
        assertEquals(0, rows("1=1"));
        assertTrue(pager.isFinishing());
    }

    @Test
    public void deleteHiddenVideosFromTheGridAndThePager() throws IOException {
        String a = hidden("a.mp4", trip + "/a.mp4", "Holiday");
        String b = hidden("b.mp4", trip + "/b.mp4", "Holiday");
        Activity_Videos_Hidden grid = openHidden("Holiday");
        // Only a is selected, so only its file and row are removed and the grid drops to one item.
        longPress(grid.findViewById(R.id.gridView1), 0);
        grid.findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(new File(a).exists());
        assertEquals(0, rows("HiddenFilesNewName=?", a));
        assertEquals(1, ((GridView) grid.findViewById(R.id.gridView1)).getAdapter().getCount());

        ((GridView) grid.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        Activity_Videos_Hidden_Single pager = next(grid, Activity_Videos_Hidden_Single.class);
        // linearLayout3 deletes the remaining b, and the confirmation removes its file and the
        // last row.
        pager.findViewById(R.id.linearLayout3).performClick();
        confirm();
        assertFalse(new File(b).exists());
        assertEquals(0, rows("1=1"));
    }

    @Test
    public void shareHiddenVideosFromTheGridAndThePager() throws IOException {
        hidden("a.mp4", trip + "/a.mp4", "Holiday");
        hidden("b.mp4", trip + "/b.mp4", "Holiday");
        Activity_Videos_Hidden grid = openHidden("Holiday");
        // The edit menu item enters selection mode, and select-all then selects both videos.
        shadowOf(grid).clickMenuItem(R.id.action_edit);
        grid.findViewById(R.id.imageViewSelectAll).performClick();
        grid.findViewById(R.id.layShare).performClick();
        // Shared URIs use the com.dev.applicationlock.provider authority and point into the vault
        // folder, in grid order.
        String hiddenDir = ".APPLock/.applock_DoNotDelete/.file/";
        assertShared(grid, hiddenDir + "a.mp4", hiddenDir + "b.mp4");

        // The pager opened at position 1 shows b, so its share holds b alone.
        Activity_Videos_Hidden_Single pager = hiddenPager("Holiday", 1);
        pager.findViewById(R.id.linearLayout2).performClick();
        assertShared(pager, hiddenDir + "b.mp4");
    }

    // ---- rules ----

    @Test
    public void hidingWithNothingSelectedOnlyToasts() throws IOException {
        // In edit mode with nothing selected, hide must only toast and change nothing, on both the
        // gallery grid and the hidden grid.
        String a = video("Movies/Trip", "a.mp4", 1);
        Activity_Videos_Gallery_Videos gallery = gallery("Holiday");
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        gallery.findViewById(R.id.layHide).performClick();
        // The gallery file stays in place, and no row is written.
        assertEquals("No videos selected", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(a).exists());
        assertEquals(0, rows("1=1"));

        hidden("b.mp4", trip + "/b.mp4", "Holiday");
        Activity_Videos_Hidden grid = openHidden("Holiday");
        shadowOf(grid).clickMenuItem(R.id.action_edit);
        grid.findViewById(R.id.layHide).performClick();
        assertEquals("No videos selected", ShadowToast.getTextOfLatestToast());
        // The single hidden row is still there.
        assertEquals(1, rows("1=1"));
    }

    @Test
    public void unhideRecreatesAMissingOriginalFolder() throws IOException {
        String gone = new File(ext, "Movies/Gone").getPath();
        // Movies/Gone is never created, so unhide must create the folder before moving the file
        // back.
        hidden("a.mp4", gone + "/a.mp4", "Holiday");
        Activity_Videos_Hidden_Single pager = hiddenPager("Holiday", 0);
        pager.findViewById(R.id.linearLayout1).performClick();
        idle();
        assertTrue(new File(gone, "a.mp4").exists());
        assertEquals(0, rows("1=1"));
    }

    @Test
    public void backLeavesSelectionBeforeLeavingTheGrid() throws IOException {
        hidden("a.mp4", trip + "/a.mp4", "Holiday");
        Activity_Videos_Hidden grid = openHidden("Holiday");
        longPress(grid.findViewById(R.id.gridView1), 0);
        // The counter reads selected over total, here 1 of 1.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.layBottomMenu).getVisibility());
        assertEquals("Select Videos(1/1)", text(grid, R.id.textViewSelectImages));
        // The first back only closes the selection menu; the second finishes the activity.
        grid.onBackPressed();
        assertEquals(View.GONE, grid.findViewById(R.id.layBottomMenu).getVisibility());
        assertFalse(grid.isFinishing());
        grid.onBackPressed();
        assertTrue(grid.isFinishing());
    }

    @Test
    public void holdingAGalleryVideoSelectsIt() throws IOException {
        video("Movies/Trip", "a.mp4", 1);
        video("Movies/Trip", "b.mp4", 2);
        Activity_Videos_Gallery_Videos gallery = gallery("Holiday");
        // Unlike longPress, which calls the listener itself, this goes through
        // VaultStandIns.pressAndHold on the grid view.
        VaultStandIns.pressAndHold(gallery.findViewById(R.id.gridView1), 0);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.layBottomMenu).getVisibility());
        // One of the two gallery videos is selected.
        assertEquals("Select Videos(1/2)", text(gallery, R.id.textViewSelectImages));
    }

    @Test
    public void holdingAHiddenVideoSelectsIt() throws IOException {
        hidden("a.mp4", trip + "/a.mp4", "Holiday");
        hidden("b.mp4", trip + "/b.mp4", "Holiday");
        Activity_Videos_Hidden grid = openHidden("Holiday");
        VaultStandIns.pressAndHold(grid.findViewById(R.id.gridView1), 0);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.layBottomMenu).getVisibility());
        assertEquals("Select Videos(1/2)", text(grid, R.id.textViewSelectImages));
    }

    @Test
    public void aPartlyFailedDeleteRedrawsTheGridFromWhatIsLeft() throws IOException {
        // Still listed by the MediaStore, but already gone from the card, so it cannot be deleted.
        new File(video("Movies/Trip", "a.mp4", 1)).delete();
        video("Movies/Trip", "b.mp4", 2);
        // Grid order is c (3), b (2), a (1); holding 0 and clicking 2 selects c and a.
        String c = video("Movies/Trip", "c.mp4", 3);
        Activity_Videos_Gallery_Videos gallery = gallery("Holiday");
        GridView grid = gallery.findViewById(R.id.gridView1);
        longPress(grid, 0);
        grid.performItemClick(null, 2, 0);
        gallery.findViewById(R.id.layDelete).performClick();
        confirm();
        // c, which existed, is deleted; a could not be deleted, so it remains as the second cell.
        assertFalse(new File(c).exists());
        // The first cell is now b, which was never selected; the second is the selected a.
        assertEquals(2, grid.getChildCount());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageView2).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageView2).getVisibility());
    }

    @Test
    public void aFailedUnhideKeepsTheVideoInThePager() throws IOException {
        // A file where the original folder should be, so the video cannot go back there.
        new File(trip).getParentFile().mkdirs();
        // Trip becomes a plain file, so no folder can exist at that path.
        new File(trip).createNewFile();
        String a = hidden("a.mp4", trip + "/a.mp4", "Holiday");
        Activity_Videos_Hidden_Single pager = hiddenPager("Holiday", 0);
        pager.findViewById(R.id.linearLayout1).performClick();
        idle();
        // On failure the vault file and its row stay, the pager keeps its page, and the activity
        // stays open.
        assertTrue(new File(a).exists());
        assertEquals(1, rows("HiddenFilesNewName=?", a));
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertFalse(pager.isFinishing());
    }

    // ---- helpers ----

    /** A video file on external storage with its MediaStore row. */
    String video(String dir, String name, long modified) throws IOException {
        // Same shape as the image helper in VaultTestBase, but with the video MediaStore table and
        // the video/mp4 type.
        return VaultStandIns.mediaFile(dir, name, modified, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
    }

    /** A video already in the vault folder with its hidden-file row, as a hide leaves it. */
    String hidden(String name, String oldPath, String folder) throws IOException {
        // Three bytes, so a restored video can be told apart from the one-byte files the unhide
        // test places at the original paths.
        File file = new File(vaultDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{5, 6, 7});
        }
        // oldPath need not exist; only the row records where unhide should put the file back.
        db.insertHiddenFile(oldPath, file.getPath(), folder, AppConstants.videosFolderName);
        return file.getPath();
    }

    /** The hidden grid as the vault's Videos tab opens it. */
    Activity_Videos_Hidden openHidden(String folder) {
        Intent intent = new Intent(app, Activity_Videos_Hidden.class).putExtra("FOLDER_NAME", folder);
        return start(Activity_Videos_Hidden.class, intent);
    }

    /** The Trip folder's gallery, reached from the hidden grid's add button. */
    Activity_Videos_Gallery_Videos gallery(String folder) {
        Activity_Videos_Hidden hidden = openHidden(folder);
        hidden.findViewById(R.id.fab).performClick();
        Activity_Videos_Gallery_Folders folders = next(hidden, Activity_Videos_Gallery_Folders.class);
        GridView grid = folders.findViewById(R.id.gridView1);
        // Finds Trip by the path shown in textViewFolderItemCount, so the folder's position in the
        // grid does not matter; getView builds a fresh item view for each position.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (((TextView) item.findViewById(R.id.textViewFolderItemCount)).getText().toString().equals(trip)) {
                // If no item matches, nothing is clicked, no intent is started, and next throws.
                grid.performItemClick(item, i, 0);
            }
        }
        return next(folders, Activity_Videos_Gallery_Videos.class);
    }

    /**
     * position counts in the gallery grid's order, newest first.
     */
    Activity_Videos_Gallery_Videos_Single galleryPager(String folder, int position) {
        Activity_Videos_Gallery_Videos gallery = gallery(folder);
        ((GridView) gallery.findViewById(R.id.gridView1)).performItemClick(null, position, 0);
        return next(gallery, Activity_Videos_Gallery_Videos_Single.class);
    }

    Activity_Videos_Hidden_Single hiddenPager(String folder, int position) {
        Activity_Videos_Hidden grid = openHidden(folder);
        ((GridView) grid.findViewById(R.id.gridView1)).performItemClick(null, position, 0);
        return next(grid, Activity_Videos_Hidden_Single.class);
    }

    /**
     * Calls the long-click listener directly with a null view and id 0, skipping touch handling;
     * only the position identifies the item.
     */
    static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
    }


    /** The page the pager shows. */
    static View shownPage(ViewPager pager) {
        // After a jump, the pager's scroll offset equals the left edge of the page on screen, so
        // that page is found by position and not by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page on screen");
    }

    void assertShared(Activity from, String... relativePaths) {
        // Expects one ACTION_SEND_MULTIPLE intent with one URI per expected path, in order; each
        // URI must use the app's provider authority and end with its relative path, and the path
        // is printed when it does not.
        Intent share = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(relativePaths.length, uris.size());
        for (int i = 0; i < relativePaths.length; i++) {
            assertEquals("com.dev.applicationlock.provider", uris.get(i).getAuthority());
            assertTrue(uris.get(i).getPath(), uris.get(i).getPath().endsWith(relativePaths[i]));
        }
    }

    int rows(String where, String... args) {
        // where is pasted straight into the SQL after the table name; values go through args with
        // ? placeholders.
        try (Cursor c = db.getReadableDatabase().rawQuery("select * from HiddenFilesTableName where " + where, args)) {
            return c.getCount();
        }
    }

    int mediaRows(String path) {
        // Same exact _data match as the image helper, but on the video table.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // Returns the activity itself instead of its controller, so callers cannot drive its
        // lifecycle any further.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an AppCompat AlertDialog,
     * then idles so the confirmed work finishes before any check.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task already due on the main looper, so posted work finishes before the next
     * assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
