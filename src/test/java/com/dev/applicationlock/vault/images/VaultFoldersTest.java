/*
 * Covers Activity_Vault and the folder lists of its three tabs, which differ only in table suffix,
 * fragment class, list widget and the screen a folder opens. folderJobs runs one fixed sequence on
 * a tab: open, refuse bad names, create, rename, move and delete. After each step it checks the
 * adapter and the FoldersTable<kind> and HiddenFilesTableName rows. The steps depend on their
 * order: "Trips" from the create step is renamed "Holidays", its file is moved into the default
 * folder, and the delete step then clears that default folder. staleMoveTarget checks that a Move
 * dialog does not reuse a target picked in an earlier, cancelled one.
 */
package com.dev.applicationlock.vault.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dev.applicationlock.R;
import com.dev.applicationlock.vault.Activity_Vault;
import com.dev.applicationlock.vault.VaultFolderFragment;
import com.dev.applicationlock.vault.VaultFoldersFragment;
import com.dev.applicationlock.vault.VideoFoldersFragment;
import com.dev.applicationlock.vault.files.Activity_File_Hidden;
import com.dev.applicationlock.vault.videos.Activity_Videos_Hidden;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class VaultFoldersTest extends VaultTestBase {

    @Test
    public void vaultOpensWithThreeTabsAndADefaultFolderInEach() {
        Activity_Vault vault = openVault(null).get();
        TabLayout tabs = vault.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        assertEquals("Files", tabs.getTabAt(2).getText());
        assertEquals(0, ((ViewPager) vault.findViewById(R.id.viewpager)).getCurrentItem());
        // The table and column names embed the kind, for example FoldersTableImages with
        // FoldersTableImagesName.
        assertEquals(1, count("select * from FoldersTableImages where FoldersTableImagesName='My Images'"));
        assertEquals(1, count("select * from FoldersTableVideos where FoldersTableVideosName='My Videos'"));
        assertEquals(1, count("select * from FoldersTableFiles where FoldersTableFilesName='My Files'"));

        // A second visit adds no more defaults.
        openVault(null);
        assertEquals(1, count("select * from FoldersTableImages"));
    }

    @Test
    public void valueExtraPicksTheTab() {
        // "VIDEO" selects tab 1 and "FILE" tab 2; a null argument stays on tab 0.
        assertEquals(1, ((ViewPager) openVault("VIDEO").get().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(2, ((ViewPager) openVault("FILE").get().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void deniedStorageIsToasted() {
        shadowOf((Application) app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Vault vault = openVault(null).get();
        // The vault asks for storage on start with request code 101; the denial is then delivered
        // by hand with that same code and permission list.
        ShadowActivity.PermissionsRequest request = shadowOf(vault).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        vault.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("WRITE_EXTERNAL_STORAGE permission is necessary for Vault", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageFolders() throws Exception {
        folderJobs(null, VaultFoldersFragment.class, "Images", Activity_Images_Hidden.class);
    }

    @Test
    public void videoFolders() throws Exception {
        folderJobs("VIDEO", VideoFoldersFragment.class, "Videos", Activity_Videos_Hidden.class);
    }

    @Test
    public void fileFolders() throws Exception {
        folderJobs("FILE", VaultFolderFragment.class, "Files", Activity_File_Hidden.class);
    }

    /** Open, create, rename, move and delete in one tab; kind is its table suffix and file type. */
    private void folderJobs(String value, Class<? extends Fragment> type, String kind, Class<?> opens) throws Exception {
        Activity_Vault vault = openVault(value).get();
        View root = fragment(vault, type).getView();
        // The Files tab uses a ListView and the other two a GridView; AbsListView covers both.
        AbsListView list = root.findViewById(kind.equals("Files") ? R.id.listView1 : R.id.gridView1);
        // For kind "Videos" this gives table FoldersTableVideos and default folder "My Videos".
        String table = "FoldersTable" + kind, first = "My " + kind;
        assertEquals(1, list.getAdapter().getCount());

        // A tap opens the folder's hidden-items screen.
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(vault).getNextStartedActivity();
        assertEquals(opens.getName(), open.getComponent().getClassName());
        assertEquals(first, open.getStringExtra("FOLDER_NAME"));

        // The only folder can be neither deleted nor moved.
        Dialog menu = menu(list, 0);
        assertEquals(first, text(menu.getWindow().getDecorView(), R.id.textViewTitle));
        assertEquals(View.GONE, menu.findViewById(R.id.layDelete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layMove).getVisibility());
        // Dismissed so that the next getLatestDialog returns the create dialog.
        menu.dismiss();

        // Create: blank and taken names are refused.
        root.findViewById(R.id.fab).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        // A refused name leaves the same dialog open, so it is reused for each attempt; a good
        // name closes it.
        enter(create, "");
        assertEquals("Folder name can not be blank", ShadowToast.getTextOfLatestToast());
        enter(create, first);
        assertEquals("Folder name already exists", ShadowToast.getTextOfLatestToast());
        enter(create, "Trips");
        assertFalse(create.isShowing());
        assertEquals(1, count("select * from " + table + " where " + table + "Name='Trips'"));
        assertEquals(2, list.getAdapter().getCount());

        // Rename: the folder's hidden files follow the new name.
        File kept = new File(ext, "kept.dat");
        kept.createNewFile();
        // Only kept.dat exists on disk; its row puts it in Trips with this tab's type.
        db.insertHiddenFile("/old/kept.dat", kept.getPath(), "Trips", kind);
        // Trips sits at position 1, after the default folder.
        menu(list, 1).findViewById(R.id.layRename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog is prefilled with the current name.
        assertEquals("Trips", ((EditText) rename.findViewById(R.id.editTextFolderName)).getText().toString());
        enter(rename, "Holidays");
        assertEquals(0, count("select * from " + table + " where " + table + "Name='Trips'"));
        assertEquals(1, count("select * from " + table + " where " + table + "Name='Holidays'"));
        assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesFolderName='Holidays' and HiddenFilesType=?", kind));

        // Move: nothing picked is refused; then the files go to the picked folder.
        menu(list, 1).findViewById(R.id.layMove).performClick();
        Dialog move = ShadowDialog.getLatestDialog();
        move.findViewById(R.id.layMove).performClick();
        assertEquals("Please select a folder first", ShadowToast.getTextOfLatestToast());
        ListView targets = move.findViewById(R.id.listView1);
        // Only the default folder is offered; the folder being moved from is not among the
        // targets.
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        move.findViewById(R.id.layMove).performClick();
        // Only the folder's contents move: the kept row now belongs to the default folder, while
        // Holidays itself remains.
        assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesFolderName=?", first));
        assertEquals(1, count("select * from " + table + " where " + table + "Name='Holidays'"));

        // Delete the first folder: its file and row go; a row whose file is gone already stays.
        db.insertHiddenFile("/old/lost.dat", new File(ext, "lost.dat").getPath(), first, kind);
        menu(list, 0).findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the default folder removes kept.dat and its row. lost.dat's row stays, and is
        // the one row still naming the default folder, while the folder row itself is gone.
        assertFalse(kept.exists());
        assertEquals(0, count("select * from HiddenFilesTableName where HiddenFilesNewName=?", kept.getPath()));
        assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesFolderName=?", first));
        assertEquals(0, count("select * from " + table + " where " + table + "Name=?", first));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Holidays", text(list.getAdapter().getView(0, null, list), R.id.textViewFolderName));
    }

    @Test
    public void moveForgetsATargetPickedInAnEarlierDialog() throws Exception {
        // All three tabs run in one test, each on a freshly opened vault.
        staleMoveTarget(null, VaultFoldersFragment.class, "Images");
        staleMoveTarget("VIDEO", VideoFoldersFragment.class, "Videos");
        staleMoveTarget("FILE", VaultFolderFragment.class, "Files");
    }

    /** A target picked and then cancelled and deleted is not used by a later Move with no pick. */
    private void staleMoveTarget(String value, Class<? extends Fragment> type, String kind) throws Exception {
        Activity_Vault vault = openVault(value).get();
        View root = fragment(vault, type).getView();
        AbsListView list = root.findViewById(kind.equals("Files") ? R.id.listView1 : R.id.gridView1);
        String first = "My " + kind;
        // Creates two more folders, so the list holds the default folder, Trips and Work at
        // positions 0, 1 and 2.
        for (String name : new String[]{"Trips", "Work"}) {
            root.findViewById(R.id.fab).performClick();
            enter(ShadowDialog.getLatestDialog(), name);
        }
        // Only the row is needed; its file is not created.
        db.insertHiddenFile("/old/kept.dat", new File(ext, kind + ".dat").getPath(), first, kind);

        menu(list, 0).findViewById(R.id.layMove).performClick();
        Dialog move = ShadowDialog.getLatestDialog();
        ListView targets = move.findViewById(R.id.listView1);
        assertEquals("Trips", text(targets.getAdapter().getView(0, null, targets), R.id.textView6));
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        // Trips is picked and the dialog cancelled; the Trips folder is then deleted at position
        // 1.
        move.findViewById(R.id.layCancel).performClick();

        menu(list, 1).findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());

        menu(list, 0).findViewById(R.id.layMove).performClick();
        move = ShadowDialog.getLatestDialog();
        // Move is pressed with no new pick: the earlier choice points at the deleted Trips, so the
        // row must stay in the default folder and the refusal toast must show.
        move.findViewById(R.id.layMove).performClick();
        assertEquals(1, count("select * from HiddenFilesTableName where HiddenFilesFolderName=? and HiddenFilesType=?", first, kind));
        assertEquals("Please select a folder first", ShadowToast.getTextOfLatestToast());
    }

    private static Dialog menu(AbsListView list, int position) {
        // Builds a fresh cell view for the position and clicks its menu icon, returning the dialog
        // that opens.
        list.getAdapter().getView(position, null, list).findViewById(R.id.imageViewMenu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.findViewById(R.id.layCreate).performClick();
    }
}
