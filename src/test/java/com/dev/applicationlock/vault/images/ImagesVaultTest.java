/*
 * Drives the Images tab of the vault end to end under Robolectric: from the default folder "My
 * Images" into the device gallery's folder and image grids and back, including the single-image
 * viewers on both sides. Tests seed gallery images and hidden rows with the helpers inherited from
 * VaultTestBase. They then check each hide, unhide, share and delete three ways: on the files
 * under ext and vaultDir, on HiddenFilesTableName rows through count, and on media rows through
 * mediaRows. Screens are reached by the same taps a user makes, and openFolder and openGallery
 * chain each started activity through next, so every step also checks the launch intent of the one
 * before. Name clashes in either direction end in a numbered suffix such as "a (1).jpg", never an
 * overwrite.
 */
package com.dev.applicationlock.vault.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dev.applicationlock.R;
import com.dev.applicationlock.vault.VaultStandIns;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.vault.Activity_Vault;
import com.dev.applicationlock.vault.VaultFoldersFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Shares storage paths, the database handle and the seeding and counting helpers with
 * VaultFoldersTest through VaultTestBase.
 */
public class ImagesVaultTest extends VaultTestBase {

    @Test
    public void hideGalleryImagesIntoAVaultFolder() throws Exception {
        String a = image("DCIM/Camera", "a.jpg", 200), b = image("DCIM/Camera", "b.jpg", 100);
        // The image in Pictures makes a second gallery folder, so the folder grid below holds
        // Camera and Pictures.
        image("Pictures", "c.jpg", 50);
        ActivityController<Activity_Images_Hidden> hidden = openFolder();
        assertEquals("My Images", hidden.get().getTitle());
        assertEquals(View.VISIBLE, hidden.get().findViewById(R.id.layNoPhoto).getVisibility());
        assertEquals("No hidden images found", text(hidden.get().getWindow().getDecorView(), R.id.textViewNoPhoto));

        // The add button lists the device's image folders.
        hidden.get().findViewById(R.id.fab).performClick();
        Activity_Images_Gallery_Folders folders = next(hidden.get(), Activity_Images_Gallery_Folders.class).get();
        GridView folderGrid = folders.findViewById(R.id.gridView1);
        // Camera comes first at position 0, which openGallery also relies on.
        assertEquals(2, folderGrid.getAdapter().getCount());
        View camera = folderGrid.getAdapter().getView(0, null, folderGrid);
        assertEquals("Camera", text(camera, R.id.textViewFolderName));
        // The cell's item-count view holds the folder's path here.
        assertEquals(new File(a).getParent(), text(camera, R.id.textViewFolderItemCount));
        folderGrid.performItemClick(camera, 0, 0);
        // The gallery screen is told both the vault folder to hide into and the gallery folder to
        // list.
        Intent pick = shadowOf(folders).peekNextStartedActivity();
        assertEquals("My Images", pick.getStringExtra("FOLDER_NAME"));
        assertEquals(new File(a).getParent(), pick.getStringExtra("FOLDER_PATH"));

        Activity_Images_Gallery_Images gallery = next(folders, Activity_Images_Gallery_Images.class).get();
        assertEquals("Camera", gallery.getTitle());
        GridView grid = gallery.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        // action_edit enters selection mode; pressing Hide with nothing selected only shows a
        // toast.
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        gallery.findViewById(R.id.layHide).performClick();
        assertEquals("No images selected", ShadowToast.getTextOfLatestToast());

        // In selection mode these clicks select positions 0 and 1 rather than opening the viewer.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        gallery.findViewById(R.id.layHide).performClick();
        idle();
        for (String path : new String[]{a, b}) {
            File moved = new File(vaultDir, new File(path).getName());
            assertFalse(new File(path).exists());
            assertTrue(moved.exists());
            // Each hidden image leaves the media store and gets exactly one row linking its
            // original path to its vault path, under "My Images" with type "Images".
            assertEquals(0, mediaRows(path));
            assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesOldName=? and HiddenFilesNewName=?"
                    + " and HiddenFilesFolderName='My Images' and HiddenFilesType='Images'", path, moved.getPath()));
        }
        // The gallery screen finishes once its images are hidden.
        assertTrue(gallery.isFinishing());

        // Back in the vault folder, the grid shows them.
        hidden.pause().resume();
        idle();
        assertEquals(2, ((GridView) hidden.get().findViewById(R.id.gridView1)).getAdapter().getCount());
        assertEquals(View.GONE, hidden.get().findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void hidingAnImageNamedLikeAHiddenOneKeepsBoth() throws Exception {
        // hidden puts an empty file at vaultDir/a.jpg, as the zero-length check below shows.
        String first = hidden("a.jpg", new File(ext, "Pictures/a.jpg").getPath(), "My Images");
        String a = image("DCIM/Camera", "a.jpg", 100);
        Activity_Images_Gallery_Images gallery = openGallery().get();
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        ((GridView) gallery.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        gallery.findViewById(R.id.layHide).performClick();
        idle();
        // The new a.jpg cannot take the taken vault name, so it becomes "a (1).jpg" and the first
        // hidden file keeps zero length.
        File second = new File(vaultDir, "a (1).jpg");
        assertEquals(0, new File(first).length());
        assertTrue(second.length() > 0);
        assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesOldName=? and HiddenFilesNewName=?", a, second.getPath()));
    }

    @Test
    public void deleteAndShareGalleryImages() throws Exception {
        String a = image("DCIM/Camera", "a.jpg", 300), b = image("DCIM/Camera", "b.jpg", 200), c = image("DCIM/Camera", "c.jpg", 100);
        Activity_Images_Gallery_Images gallery = openGallery().get();
        GridView grid = gallery.findViewById(R.id.gridView1);
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        grid.performItemClick(null, 0, 0);
        gallery.findViewById(R.id.layShare).performClick();
        // Grid position 0 is a.jpg.
        assertShared(gallery, a);

        gallery.findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(new File(a).exists());
        assertEquals(0, mediaRows(a));
        // Deleting a from the gallery leaves b and c, and selection mode has ended, so the next
        // plain click opens the viewer.
        assertEquals(2, grid.getAdapter().getCount());

        // The single viewer: share, delete, then hide the last one.
        grid.performItemClick(null, 1, 0);
        Intent open = shadowOf(gallery).peekNextStartedActivity();
        // Position 1 is c.jpg, passed as POSITION so the pager opens on that page.
        assertEquals(1, open.getIntExtra("POSITION", -1));
        Activity_Images_Gallery_Images_Single single = next(gallery, Activity_Images_Gallery_Images_Single.class).get();
        ViewPager pager = single.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("c.jpg", text(single.getWindow().getDecorView(), R.id.textView2));
        // In this viewer linearLayout1 hides, linearLayout2 shares and linearLayout3 deletes.
        single.findViewById(R.id.linearLayout2).performClick();
        assertShared(single, c);

        single.findViewById(R.id.linearLayout3).performClick();
        confirm();
        assertFalse(new File(c).exists());
        assertEquals(0, mediaRows(c));
        // The deleted page is removed from the pager, leaving b.jpg alone at page 0.
        assertEquals(1, pager.getAdapter().getCount());

        pager.setCurrentItem(0);
        single.findViewById(R.id.linearLayout1).performClick();
        idle();
        File moved = new File(vaultDir, "b.jpg");
        assertFalse(new File(b).exists());
        assertTrue(moved.exists());
        assertEquals(0, mediaRows(b));
        assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesOldName=? and HiddenFilesNewName=?"
                + " and HiddenFilesFolderName='My Images'", b, moved.getPath()));
        // Hiding the last page finishes the viewer.
        assertTrue(single.isFinishing());
    }

    @Test
    public void hiddenGridUnhidesDeletesAndShares() throws Exception {
        String old1 = new File(ext, "Restored/one.jpg").getPath();
        String h1 = hidden("one.jpg", old1, "My Images"), h2 = hidden("two.jpg", "/x/two.jpg", "My Images");
        // A row in another folder must not appear, so the grid holds only two cells.
        hidden("other.jpg", "/x/other.jpg", "Elsewhere");
        // Only h1 becomes a decodable 40x30 JPEG; the other hidden files stay empty.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(h1));
        // Android creates the manifest's providers at app start; the host only on first lookup.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Activity_Images_Hidden screen = openFolder().get();
        GridView grid = screen.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        // Picasso fills the cell with the image, cropped to the thumbnail size.
        ImageView cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView1);
        // Time passes on the host's clock too: Picasso hands results over in delayed batches.
        for (int i = 0; i < 500 && cell.getDrawable().getIntrinsicWidth() != AppConstants.thumbnailSize; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The source is 30 px tall, yet the bitmap height equals thumbnailSize.
        assertEquals(AppConstants.thumbnailSize, ((BitmapDrawable) cell.getDrawable()).getBitmap().getHeight());

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        grid.performItemClick(null, 0, 0);
        screen.findViewById(R.id.layShare).performClick();
        assertShared(screen, h1);

        // Unhide goes back to the original path, making its folder again.
        screen.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(new File(old1).exists());
        assertFalse(new File(h1).exists());
        assertEquals(0, count("select * from HiddenFilesTableName where HiddenFilesNewName=?", h1));
        // The restored path is handed to the media scanner so the gallery lists it again.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(old1));
        assertEquals(1, grid.getAdapter().getCount());

        // Unhide ended selection mode, so it is entered again before the delete.
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        grid.performItemClick(null, 0, 0);
        screen.findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(new File(h2).exists());
        assertEquals(0, count("select * from HiddenFilesTableName where HiddenFilesNewName=?", h2));
        // Deleting the last hidden image brings back the empty message.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void hiddenViewerPagesSharesUnhidesAndDeletes() throws Exception {
        String old1 = new File(ext, "DCIM/one.jpg").getPath();
        String h1 = hidden("one.jpg", old1, "My Images"), h2 = hidden("two.jpg", "/x/two.jpg", "My Images");
        // A gallery file now stands at old1, the original path of h1.
        image("DCIM", "one.jpg", 100);
        Activity_Images_Hidden screen = openFolder().get();
        GridView grid = screen.findViewById(R.id.gridView1);
        // Position 1 opens the hidden viewer on page 1, two.jpg.
        grid.performItemClick(null, 1, 0);
        Activity_Images_Hidden_Single single = next(screen, Activity_Images_Hidden_Single.class).get();
        ViewPager pager = single.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("two.jpg", text(single.getWindow().getDecorView(), R.id.textView2));
        single.findViewById(R.id.linearLayout2).performClick();
        assertShared(single, h2);

        pager.setCurrentItem(0);
        single.findViewById(R.id.linearLayout1).performClick();
        idle();
        // The file already at old1 keeps its length, and the restored copy goes to "one (1).jpg".
        assertEquals(4, new File(old1).length());
        assertTrue(new File(ext, "DCIM/one (1).jpg").exists());
        assertFalse(new File(h1).exists());
        assertEquals(0, count("select * from HiddenFilesTableName where HiddenFilesNewName=?", h1));
        assertEquals(1, pager.getAdapter().getCount());

        // A file that cannot be deleted keeps its page and row.
        new File(h2).delete();
        single.findViewById(R.id.linearLayout3).performClick();
        confirm();
        // The failed delete is reported and neither the row nor the page is removed.
        assertEquals("Unable to delete image", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesNewName=?", h2));

        // Once the file exists again the delete goes through, and with no page left the viewer
        // finishes.
        new File(h2).createNewFile();
        single.findViewById(R.id.linearLayout3).performClick();
        confirm();
        assertFalse(new File(h2).exists());
        assertEquals(0, count("select * from HiddenFilesTableName where HiddenFilesNewName=?", h2));
        assertTrue(single.isFinishing());
    }

    @Test
    public void longPressSelectsTheGalleryImage() throws Exception {
        String a = image("DCIM/Camera", "a.jpg", 200);
        image("DCIM/Camera", "b.jpg", 100);
        Activity_Images_Gallery_Images gallery = openGallery().get();
        VaultStandIns.pressAndHold(gallery.findViewById(R.id.gridView1), 0);
        // A long press alone selects the cell; this label has no space before "(1/2)", unlike the
        // Files tab's.
        assertEquals("Select Images(1/2)", text(gallery.getWindow().getDecorView(), R.id.textViewSelectImages));
        // No action_edit is needed: the long press already entered selection mode.
        gallery.findViewById(R.id.layHide).performClick();
        idle();
        assertFalse(new File(a).exists());
        assertTrue(new File(vaultDir, "a.jpg").exists());
    }

    @Test
    public void longPressSelectsTheHiddenImage() throws Exception {
        String old1 = new File(ext, "DCIM/one.jpg").getPath();
        String h1 = hidden("one.jpg", old1, "My Images");
        hidden("two.jpg", "/x/two.jpg", "My Images");
        Activity_Images_Hidden screen = openFolder().get();
        VaultStandIns.pressAndHold(screen.findViewById(R.id.gridView1), 0);
        assertEquals("Select Images(1/2)", text(screen.getWindow().getDecorView(), R.id.textViewSelectImages));
        // Hide from the hidden grid unhides, so h1 goes back to old1.
        screen.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(new File(old1).exists());
        assertFalse(new File(h1).exists());
    }

    @Test
    public void unhidingWhereANewFileNowStandsKeepsBoth() throws Exception {
        String newer = image("DCIM", "a.jpg", 100);
        // The row's original path is the gallery file just made, so unhiding meets an occupied
        // path.
        String h = hidden("a.jpg", newer, "My Images");
        Activity_Images_Hidden screen = openFolder().get();
        VaultStandIns.pressAndHold(screen.findViewById(R.id.gridView1), 0);
        screen.findViewById(R.id.layHide).performClick();
        idle();
        // The existing file keeps its length and the unhidden one is written as "a (1).jpg".
        assertEquals(4, new File(newer).length());
        assertTrue(new File(ext, "DCIM/a (1).jpg").exists());
        assertFalse(new File(h).exists());
    }

    @Test
    public void galleryGridListChangesOnlyOnTheUiThread() throws Exception {
        image("DCIM/Camera", "a.jpg", 300);
        image("DCIM/Camera", "b.jpg", 200);
        image("DCIM/Camera", "c.jpg", 100);
        ActivityController<Activity_Images_Gallery_Images> controller = openGallery();
        GridView grid = controller.get().findViewById(R.id.gridView1);
        // Tasks work on a thread of their own, as on a device; what the grid holds is noted as
        // each one's work ends, before its result reaches the UI thread.
        List<Integer> countsAfterWork = new ArrayList<>();
        // The callback records the adapter count as each task's background work ends, in order:
        // hide, delete, reload.
        VaultStandIns.runTasksOnWorkerThreads(() -> countsAfterWork.add(grid.getAdapter().getCount()));

        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        grid.performItemClick(null, 0, 0);
        controller.get().findViewById(R.id.layHide).performClick();
        idle();
        // The count was still 3 when the hide's work ended and is 2 only after the result reached
        // the UI thread, so the adapter's list was not changed on the worker.
        assertEquals(3, (int) countsAfterWork.get(0));
        assertEquals(2, grid.getAdapter().getCount());

        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        grid.performItemClick(null, 0, 0);
        controller.get().findViewById(R.id.layDelete).performClick();
        confirm();
        // Same for the delete: 2 at the end of the work, 1 after the handover.
        assertEquals(2, (int) countsAfterWork.get(1));
        assertEquals(1, grid.getAdapter().getCount());

        // A reload on resume hands its new list over on the UI thread too.
        image("DCIM/Camera", "d.jpg", 400);
        controller.pause().resume();
        idle();
        // The reload's work saw the old count of 1; the new list of two appears only after it is
        // handed over.
        assertEquals(1, (int) countsAfterWork.get(2));
        assertEquals(2, grid.getAdapter().getCount());
    }

    /** The vault's default image folder, opened from its cell in the Images tab. */
    private ActivityController<Activity_Images_Hidden> openFolder() {
        // A null argument leaves the vault on its Images tab, whose first cell is the default "My
        // Images" folder made on first open.
        Activity_Vault vault = openVault(null).get();
        GridView grid = fragment(vault, VaultFoldersFragment.class).getView().findViewById(R.id.gridView1);
        grid.getAdapter().getView(0, null, grid).performClick();
        return next(vault, Activity_Images_Hidden.class);
    }

    /** The Camera folder's gallery grid, reached through the vault folder's add button. */
    private ActivityController<Activity_Images_Gallery_Images> openGallery() {
        Activity_Images_Hidden hidden = openFolder().get();
        hidden.findViewById(R.id.fab).performClick();
        Activity_Images_Gallery_Folders folders = next(hidden, Activity_Images_Gallery_Folders.class).get();
        GridView grid = folders.findViewById(R.id.gridView1);
        // Position 0 is the first gallery folder, which is Camera wherever tests seed only
        // DCIM/Camera.
        grid.performItemClick(null, 0, 0);
        return next(folders, Activity_Images_Gallery_Images.class);
    }


    /**
     * Clicks the positive button of the newest dialog, which must be an androidx AlertDialog for
     * the cast to hold, then idles so the confirmed work completes.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * getNextStartedActivity consumes the intent, so successive calls check successive starts.
     * Exactly one content URI through the app's provider is expected, matched on the file name
     * only.
     */
    private static void assertShared(Activity from, String path) {
        Intent send = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("com.dev.applicationlock.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("/" + new File(path).getName()));
    }
}
