/*
 * Lets the user browse external storage as a sorted list, optionally filtered by name suffix,
 * select regular files, and then hide, delete or share them. The current directory lives in
 * currentDir and the files list, which the adapter reads directly. The item handlers, the bottom
 * menu, the per-file options dialog and the background tasks share selectedFiles, selectionMode
 * and skipBackOnFinish. Hiding runs MoveFilesTask, which picks internal or SD-card handling in
 * onPreExecute, moves each file, records it in AppLockDatabase and drops it from the list. When an
 * SD-card move fails, a tutorial dialog asks for document-tree access, and onActivityResult saves
 * the granted tree and retries through copyToSdCard.
 */
package com.dev.applicationlock.vault.files;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Single activity that owns the listing, the selection state, both background tasks and the
 * tree-access flow. Clicks from the bottom menu arrive through onClick, and long presses arrive
 * through onItemLongClick.
 */
public class Activity_File_Picker extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Directory being listed. It starts at the external storage root or the "file_path" extra,
     * moves down on a folder tap and moves up in onBackPressed.
     */
    private File currentDir;
    private FileListAdapter adapter;
    /**
     * Name suffixes passed to ExtensionFilter. The empty array set in onCreate means every name is
     * accepted.
     */
    private String[] acceptedExtensions;
    /**
     * The adapter holds this same list object, so reloadFiles clears and refills it instead of
     * replacing it. Removals made here show up after notifyDataSetChanged.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Files chosen for hide, delete or share. The field is replaced with a new list in several
     * places, and the adapter reads it through the activity on each getView.
     */
    private ArrayList<File> selectedFiles = new ArrayList<>();
    private ListView listView;
    /**
     * When false, entries whose File.isHidden() is true are left out of the listing. Set from the
     * "show_hidden_files" extra.
     */
    private boolean showHiddenFiles = false;
    private TextView noFilesText;
    private AppLockDatabase hiddenDb;
    /**
     * Folder label stored with every hidden-file record. Taken from the "FOLDER_NAME" extra.
     */
    private String folderName = "";
    /**
     * MoveFilesTask.onPreExecute sets this from FileUtils.isInSavedRoot. With any other value,
     * every file in MoveFilesTask counts as not moved.
     */
    private int moveMode = 0; // 0 - internal storage, 1 - SD card

    private LinearLayout topLayout;
    private LinearLayout bottomMenu;
    /**
     * True while the bottom menu and the selection header are shown. While it is set, a tap
     * toggles a file instead of opening it, and back leaves the mode instead of moving up.
     */
    private boolean selectionMode = false;
    private TextView selectionCountText;
    private ImageView selectAllIcon;
    private int themeColor;
    private MenuItem editMenuItem;

    /**
     * Set by reloadFiles when the current listing holds at least one regular file. Folders alone
     * leave it false, which hides the edit menu item.
     */
    boolean hasVisibleFiles = false;

    AdView adView;
    /**
     * Holds a loaded interstitial only until it is shown. It is cleared on load failure and once
     * the ad is on screen.
     */
    private InterstitialAd interstitialAd;

    /**
     * Only the long-press path uses this. It flips membership of the file at position, then
     * refreshes the header count and the select-all icon.
     */
    private void toggleSelection(int position) {
        if (selectedFiles.contains(files.get(position))) {
            selectedFiles.remove(files.get(position));
        } else {
            selectedFiles.add(files.get(position));
        }
        // Counts every listed entry, folders included. For example, 2 files selected in a listing
        // of 3 files and 2 folders reads "Select Files (2/5)".
        String text = "Select Files (" + (selectedFiles.size()) + "/" + files.size() + ")";
        selectionCountText.setText(text);
        // The checked icon appears only when the selection size equals the full listing size,
        // folders included.
        if (selectedFiles.size() == files.size()) {
            selectAllIcon.setImageResource(R.drawable.ic_check);
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds files from currentDir. True for skipReFetchingRootFiles makes a fresh adapter; the
     * folder-tap handler passes true. False only notifies the adapter that is already set; back
     * and onResume pass false.
     */
    protected void reloadFiles(boolean skipReFetchingRootFiles) {
        // hasVisibleFiles is reset with the list so it reflects only the new directory.
        files.clear();
        hasVisibleFiles = false;
        FilenameFilter filter = new ExtensionFilter(acceptedExtensions);

//        not allowing parents above the root
        if (currentDir.getAbsolutePath().length() < Environment.getExternalStorageDirectory().getAbsolutePath().length()) {
            // Moving above the storage root walks up until the activity finishes. From
            // /storage/emulated, which is shorter than /storage/emulated/0, onBackPressed moves to
            // /storage, then to /, and at / getParentFile() is null so finish() runs. In selection
            // mode, onBackPressed instead just leaves that mode.
            onBackPressed();
            return;
        }

        // listFiles returns null for an unreadable directory or one that is not a directory. In
        // that case the list stays empty and the "no files" text shows.
        File[] list = currentDir.listFiles(filter);
        if (list != null && list.length > 0) {
            for (File file : list) {
                // Folders are listed but do not set hasVisibleFiles. Only regular files make the
                // edit action available.
                if (!file.isHidden() || showHiddenFiles) {
                    if (file.isFile()) {
                        hasVisibleFiles = true;
                    }
                    files.add(file);
                }

            }
            // FileNameComparator puts folders first and then orders names without regard to case.
            Collections.sort(files, new FileNameComparator());
        }

        // A directory whose name is "0" is titled with the internal-storage string. Any other
        // directory uses its own name.
        setTitle(currentDir.getName().equals("0") ? getString(R.string.strInternalStorage) : currentDir.getName());

        // The first call, made before an adapter exists, also goes this way.
        if (listView.getAdapter() == null || skipReFetchingRootFiles) {
            adapter = new FileListAdapter(this, files);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (files.size() == 0) {
            noFilesText.setVisibility(View.VISIBLE);
        } else {
            noFilesText.setVisibility(View.GONE);
        }

        // editMenuItem stays null until onCreateOptionsMenu has run, so the first reload can't
        // touch it.
        if (editMenuItem != null) {
            if (hasVisibleFiles) {
                editMenuItem.setVisible(true);
            } else {
                editMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Set by the single-file hide and delete paths in the options dialog. When it is false, the
     * tasks and copyToSdCard call onBackPressed at the end to leave selection mode. When it is
     * true, they skip that call so the user stays in the same directory. Every path that reads it
     * sets it back to false.
     */
    private boolean skipBackOnFinish = false;

    /**
     * Guards against an empty selection before starting MoveFilesTask, which does the move off the
     * UI thread.
     */
    private void hideSelectedFiles() {
        if (selectedFiles.size() == 0) {
            Toast.makeText(this, "No files selected", Toast.LENGTH_SHORT).show();
        } else {
            new MoveFilesTask().execute();
        }
    }

    /**
     * Called only after the user grants tree access. Each selected file is looked up by name in
     * the document tree, copied to a destination under the saved external-storage path, deleted
     * through the tree and recorded there. The return value reflects only the last file.
     */
    private boolean copyToSdCard() {
        boolean moved = false;
        try {
            // Maps the current directory path to a node of the saved document tree. If there is
            // none, nothing is copied and false is returned.
            DocumentFile pickedDir = FileUtils.findDocumentFile(currentDir.getAbsolutePath(), this);
            if (pickedDir != null) {
                File f;
                for (int index = 0; index < selectedFiles.size(); index++) {
                    f = selectedFiles.get(index);
                    // The tree entry is matched by file name within the current directory only.
                    DocumentFile sdDrivefile = pickedDir.findFile(FileUtils.getFileName(f.getAbsolutePath()));
                    if (sdDrivefile != null) {
                        String destPath = FileUtils.getFileName(f.getAbsolutePath());
                        // The base directory is the extStoragePathKey preference, and the result
                        // of FileUtils.getFreeFilePath is used as the destination.
                        destPath = FileUtils.getFreeFilePath(FileUtils.getStringPref(this, AppConstants.extStoragePathKey, "") + "/" + destPath);
                        // The source is deleted only after a full copy at destPath, and the file
                        // is recorded only when both worked.
                        boolean copied = false;
                        try (InputStream inputStream = new FileInputStream(f); OutputStream output = new FileOutputStream(destPath)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, bytesRead);
                            }
                            copied = true;
                        } catch (IOException e) {
                            // A copy that fails partway leaves no partial destination file.
                            new File(destPath).delete();
                            e.printStackTrace();
                        }
                        // Because of the short-circuit, the tree entry is deleted only after a
                        // complete copy. The file is recorded only if that delete reports success.
                        moved = copied && sdDrivefile.delete();
                        if (moved) {
                            hiddenDb.insertHiddenFile(f.getAbsolutePath(), destPath, folderName, AppConstants.filesFolderName);
                            // This removes the file from the list the adapter shares. The copy
                            // runs on the calling thread, the UI thread when it comes from
                            // onActivityResult, with no progress dialog.
                            files.remove(f);
                        }
                    } else {
                        moved = false;
                    }
                }
                // Leaves selection mode once the batch is done. A single-file hide sets
                // skipBackOnFinish and stays in the current directory, as in the tasks.
                selectedFiles = new ArrayList<>();
                if (!skipBackOnFinish)
                    onBackPressed();
                skipBackOnFinish = false;

                // Reports whether the last file in the selection was copied and deleted.
                return moved;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moved;
    }

    /**
     * Confirms a bulk delete of selectedFiles. skipBackOnFinish is not set here, so after the task
     * finishes, selection mode is left.
     */
    private void showDeleteConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle("Delete file")
                .setMessage("Are you sure you want to delete selected files?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs in DeleteFilesTask, which shows its own progress dialog.
                        new DeleteFilesTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Shares the whole current selection in one call, files only, because folders can't be
     * selected.
     */
    private void shareSelectedFiles() {
        FileUtils.shareImageFiles(this, selectedFiles);
    }

    /**
     * Shows hide, open, share and delete for one file. The handlers read files.get(position) again
     * when they are tapped, so they act on whatever entry is at that position in the list at that
     * moment.
     */
    private void showFileOptions(final int position) {
        final Dialog dialog = new Dialog(this);
        // Removes the dialog title bar and widens the window to the screen width. The custom title
        // view supplies the heading.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_vault_files_single);
        //noinspection ConstantConditions
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = dialog.findViewById(R.id.textViewTitle);
        // The heading uses the file name on the theme color picked in onCreate.
        tvTitle.setText(files.get(position).getName());
        tvTitle.setBackgroundColor(themeColor);

        LinearLayout layHide = dialog.findViewById(R.id.layHide);
        LinearLayout layOpen = dialog.findViewById(R.id.layOpen);
        LinearLayout layShare = dialog.findViewById(R.id.layShare);
        LinearLayout layDelete = dialog.findViewById(R.id.layDelete);

        TextView textView = dialog.findViewById(R.id.textViewHide);
        textView.setText(getString(R.string.strHide));

        // Hide asks for confirmation first. The confirmed path adds this one file to selectedFiles
        // and shares hideSelectedFiles with the bulk action.
        layHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_File_Picker.this);
                alertDialogBuilder.setMessage(getString(R.string.strAreYouSureYouWantToHide) + " " + files.get(position).getName() + "?");
                alertDialogBuilder.setPositiveButton(getString(R.string.strHide),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Normally the selection is empty here because selection mode is
                                // off, so only this file is moved.
                                selectedFiles.add(files.get(position));
                                skipBackOnFinish = true;
                                hideSelectedFiles();
                            }
                        });

                alertDialogBuilder.setNegativeButton(getString(R.string.strNo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // The options dialog closes at once. The confirmation dialog keeps its own
                // listeners, which reach the activity fields.
                dialog.dismiss();
            }
        });

        layOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The authority is the package name plus ".provider", which has to match a
                    // FileProvider declared for the app.
                    Uri photoURI = FileProvider.getUriForFile(Activity_File_Picker.this, getPackageName() + ".provider", files.get(position));
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            photoURI);
                    // Grants the viewing app temporary read access to the content URI. Without it,
                    // the viewer could not open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Only a missing handler for the file type is caught here, and it is shown as
                    // an unknown-type toast.
                    Toast.makeText(Activity_File_Picker.this, getString(R.string.strUnknownFileType), Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        layShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares just this file through the same helper the bulk share uses.
                ArrayList<File> filesToShare = new ArrayList<>();
                filesToShare.add(files.get(position));
                FileUtils.shareImageFiles(Activity_File_Picker.this, filesToShare);
                dialog.dismiss();
            }
        });

        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_File_Picker.this);
                alertDialogBuilder.setMessage(getString(R.string.strAreYouSureYouWantToDelete) + " " + files.get(position).getName() + "?");
                alertDialogBuilder.setPositiveButton(getString(R.string.strDelete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same flow as bulk delete, but with skipBackOnFinish set so the
                                // user stays in the directory after the task.
                                selectedFiles.add(files.get(position));
                                skipBackOnFinish = true;
                                new DeleteFilesTask().execute();
                            }
                        });

                alertDialogBuilder.setNegativeButton(getString(R.string.strNo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialogBuilder.create().show();
                // Closes the options dialog while the delete confirmation stays on screen.
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * The menu inflates after onCreate, and the first item is kept as editMenuItem so reloadFiles
     * can show or hide it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        editMenuItem = menu.getItem(0);
        if (files.size() == 0) {
            editMenuItem.setVisible(false);
        } else {
            editMenuItem.setVisible(true);
        }

        // This check runs last and so decides the final visibility. A listing with entries but no
        // regular files ends with the item hidden.
        if (hasVisibleFiles) {
            editMenuItem.setVisible(true);
        } else {
            editMenuItem.setVisible(false);
        }
        return true;
    }

    /**
     * The edit item turns on selection mode without selecting anything. The action bar's home
     * button is routed to onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            if (!selectionMode) {
                selectionMode = true;
                bottomMenu.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                // The long-press listener is removed while selecting, and onBackPressed puts it
                // back.
                listView.setOnItemLongClickListener(null);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                }
                if (editMenuItem != null) {
                    editMenuItem.setVisible(false);
                }
                // Starts the header at the current count, normally 0 of the listing size, with the
                // icon unchecked.
                String text = "Select Files (" + (selectedFiles.size()) + "/" + files.size() + ")";
                selectionCountText.setText(text);
                selectAllIcon.setImageResource(R.drawable.ic_uncheck);
            }
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back has two jobs. In selection mode it clears the selection and restores the browse UI.
     * Otherwise it moves to the parent directory, or finishes at the filesystem root.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            // Clearing the selection before notifying removes the highlight and checkbox from
            // every row.
            selectedFiles.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            // Puts back the long-press listener removed when selection started.
            listView.setOnItemLongClickListener(this);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            // The parent listing is reloaded through the existing adapter. If the parent is above
            // the storage root, reloadFiles walks further up.
            if (currentDir.getParentFile() != null) {
                currentDir = currentDir.getParentFile();
                reloadFiles(false);
            } else {
                // Reached only at the filesystem root, where there is no parent.
                finish();
            }
        }
    }

    /**
     * Orders folders before files, then by name without regard to case. For example, folder "A"
     * and files "b.txt" and "a.jpg" sort as A, a.jpg, b.txt.
     */
    private static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1.isDirectory() && o2.isFile()) {
                return -1;
            } else if (o1.isFile() && o2.isDirectory()) {
                return 1;
            }

            // Two folders, two files, or entries that are neither a folder nor a file are all
            // ordered by name alone.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * Accepts every directory so the user can always browse into them. Other names must end with
     * one of the given suffixes, and a null or empty array accepts everything.
     */
    private static class ExtensionFilter implements FilenameFilter {
        private String[] extensions;

        ExtensionFilter(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Builds a File for each name in order to test it, so listing a large directory costs
            // one filesystem check per entry.
            if (new File(dir, name).isDirectory()) {
                return true;
            }
            if (extensions != null && extensions.length > 0) {
                for (String extension : extensions) {
                    // A plain, case-sensitive suffix match. ".jpg" accepts "a.jpg" but not
                    // "A.JPG", and "jpg" without a dot also accepts "xjpg".
                    if (name.endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Deletes every selected file off the UI thread behind a dialog the user can't cancel. The
     * list is then reloaded and selection mode is left unless skipBackOnFinish is set.
     */
    private class DeleteFilesTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... arg) {
            // Ends up holding the outcome of the last file only, and onPostExecute does not use
            // it.
            boolean deleted = false;
            for (int index = 0; index < selectedFiles.size(); index++) {
                // The media store entry is removed only for files that were really deleted, so a
                // file that could not be deleted keeps its entry.
                deleted = selectedFiles.get(index).delete();
                if (deleted)
                    FileUtils.removeFromMediaStore(Activity_File_Picker.this, selectedFiles.get(index).getAbsolutePath());
            }

            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog may already be gone if the activity window was torn down, so its state is
            // checked first.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            selectedFiles = new ArrayList<>();
            // onResume is called directly to run reloadFiles(false), which drops the deleted files
            // from the listing, and to resume the banner.
            onResume();

            // In selection mode this leaves that mode. After a single-file delete from the options
            // dialog the call is skipped.
            if (!skipBackOnFinish)
                onBackPressed();
            skipBackOnFinish = false;
        }

        @Override
        protected void onPreExecute() {
            // Built on the UI thread before doInBackground starts. Once shown, it blocks taps on
            // the list until onPostExecute.
            progressDialog = new ProgressDialog(Activity_File_Picker.this);
            progressDialog.setTitle("Deleting file");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Moves the selection into hidden storage off the UI thread and shows a donut progress dialog.
     * onPreExecute sums sizes and picks moveMode. doInBackground moves each file and records the
     * ones that moved. onPostExecute updates the list or asks for SD-card write access.
     */
    private class MoveFilesTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText;
        TextView subText;
        TextView countText;
        DocumentFile sdRootFile;
        /**
         * Sum of the selected file lengths, computed in onPreExecute. It is the denominator of the
         * percentage.
         */
        long totalFilesSize = 0;
        long copiedFilesSize = 0;
        /**
         * Starts at 0, so the first copied chunk always publishes progress. After that, updates
         * are spaced by AppConstants.progressUpdateInterval.
         */
        long lastPublishTime = 0;
        /**
         * Collects only the files that moved, so onPostExecute can drop exactly those from the
         * list on the UI thread.
         */
        ArrayList<File> movedFiles = new ArrayList<>();

        /**
         * Each iteration turns one selected file into a move under the current moveMode. moved is
         * overwritten per file, so the returned value is the last file's outcome.
         */
        @Override
        protected Boolean doInBackground(String... arg) {
            boolean moved = false;
            for (int index = 0; index < selectedFiles.size(); index++) {
                File f = selectedFiles.get(index);
                String destPath = FileUtils.getFileName(f.getAbsolutePath());

                // Internal storage needs only a rename, because the destination sits under the
                // same external storage root.
                if (moveMode == 0) {
                    // The size is counted and published before the rename runs, so the progress
                    // for this file shows even when the rename fails.
                    copiedFilesSize += f.length();

                    publishProgress(String.valueOf((index + 1)), String.valueOf(totalFilesSize), String.valueOf(copiedFilesSize));

                    // Destination under external storage built from the app folder, hidden folder
                    // and hidden-file constants, passed through FileUtils.getFreeFilePath.
                    destPath = FileUtils.getFreeFilePath(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix + "/" + destPath);
                    moved = f.renameTo(new File(destPath));
                } else if (moveMode == 1) {
                    // The SD-card destination is under the path saved in the extStoragePathKey
                    // preference.
                    destPath = FileUtils.getFreeFilePath(FileUtils.getStringPref(Activity_File_Picker.this, AppConstants.extStoragePathKey, "") + "/" + destPath);
                    long fileLength = f.length();
                    // A rename is tried first, and its length was read beforehand because a moved
                    // source no longer reports it.
                    moved = f.renameTo(new File(destPath));
                    boolean copied = false;
                    if (moved) {
                        copiedFilesSize += fileLength;
                        publishProgress(String.valueOf((index + 1)), String.valueOf(totalFilesSize), String.valueOf(copiedFilesSize));
                    } else {
                        // if renameTo fails, try moving manually
                        try (InputStream inputStream = new FileInputStream(f); OutputStream output = new FileOutputStream(destPath)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, bytesRead);
                                // Progress counts bytes as they are written. For example, 512 KB
                                // copied of a 2 MB selection publishes 25 percent.
                                copiedFilesSize += bytesRead;
                                String[] arrToPublish = new String[3];
                                long currentTime = System.currentTimeMillis();
                                // Throttles publishing so a fast copy does not flood the UI thread
                                // with updates.
                                if ((currentTime - lastPublishTime) > AppConstants.progressUpdateInterval) {
                                    lastPublishTime = currentTime;
                                    arrToPublish[0] = String.valueOf((index + 1));
                                    arrToPublish[1] = String.valueOf(totalFilesSize);
                                    arrToPublish[2] = String.valueOf(copiedFilesSize);
                                    publishProgress(arrToPublish);
                                }
                            }
                            inputStream.close();
                            output.close();
                            copied = true;
                            // The source is deleted only after the copy finished without error. If
                            // that delete fails, the document-tree path below gets a chance.
                            moved = f.delete();
                        } catch (IOException e) {
                            // A failed copy removes its partial destination, and the source is
                            // left where it was.
                            new File(destPath).delete();
                            e.printStackTrace();
                        }

                        // The document-tree path is tried only when the copy completed but the
                        // source could not be deleted, and only when a tree URI was saved earlier.
                        // Without a full copy the source stays.
                        if (!moved && copied) {
                            if (sdRootFile != null) {
                                DocumentFile sdDrivefile = sdRootFile.findFile(FileUtils.getFileName(f.getAbsolutePath()));
                                if (sdDrivefile != null) {
                                    moved = sdDrivefile.delete();
                                }
                            }
                        }
                    }
                } else {
                    moved = false;
                }

                // Only moved files are recorded in the hidden-files database and dropped from the
                // visible list, in onPostExecute, as the adapter reads it. Files that failed stay
                // listed and stay selected.
                if (moved) {
                    // The original path is removed from the media store only for files that moved.
                    FileUtils.removeFromMediaStore(Activity_File_Picker.this, f.getAbsolutePath());
                    hiddenDb.insertHiddenFile(f.getAbsolutePath(), destPath, folderName, AppConstants.filesFolderName);
                    movedFiles.add(f);
                }
            }

            // An SD-card run whose last file failed returns false, and that makes onPostExecute
            // show the write-access tutorial.
            return moved;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the shared list and the adapter change together.
            files.removeAll(movedFiles);
            adapter.notifyDataSetChanged();

            // The selection is kept here, so once tree access is granted, copyToSdCard works
            // through the same selectedFiles.
            if ((moveMode == 1) && !result) {
                showWriteAccessTutorial();
            } else {
                // On success, or for any internal move, the selection is reset and the list
                // reloaded. Selection mode is then left unless skipBackOnFinish is set.
                selectedFiles = new ArrayList<>();
                onResume();
                if (!skipBackOnFinish)
                    onBackPressed();
                skipBackOnFinish = false;
            }

            // The dialog is closed after the tutorial is opened, so the tutorial dialog stacks on
            // top of it until this runs.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {

            super.onProgressUpdate(text);

            try {
                String fileNo = text[0];
                String totalSize = FileUtils.formatSize(Long.parseLong(text[1]));
                String progressSize = FileUtils.formatSize(Long.parseLong(text[2]));
                // Integer percentage of bytes. For example, 3 MB of 12 MB gives 25. When every
                // selected file is empty, the total is 0, the division throws, and the catch below
                // skips this update.
                long progress = (Long.parseLong(text[2]) * 100) / Long.parseLong(text[1]);
                donutProgress.setProgress(progress);
                subText.setText(progressSize.concat("/").concat(totalSize));
                // Shows the 1-based number of the current file out of the selection size.
                countText.setText(fileNo.concat("/").concat(String.valueOf(selectedFiles.size())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread before the moves begin. It builds the dialog, totals the sizes and
         * decides moveMode and sdRootFile.
         */
        @Override
        protected void onPreExecute() {

            progressDialog = new Dialog(Activity_File_Picker.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            donutProgress = progressDialog.findViewById(R.id.donut_progress);

            titleText = progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.decrypting));
            subText = progressDialog.findViewById(R.id.textViewSubText);
            countText = progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // Reset so a task object never carries a total from before this run.
            totalFilesSize = 0;
            for (int i = 0; i < selectedFiles.size(); i++) {
                totalFilesSize += selectedFiles.get(i).length();
            }

            donutProgress.setMax(100);
            subText.setText("0/".concat(FileUtils.formatSize(totalFilesSize)));
            countText.setText("1/".concat(String.valueOf(selectedFiles.size())));
            donutProgress.setProgress(0);
            progressDialog.show();

            // Chosen from where the current directory lies: 0 for internal storage, 1 for the
            // saved SD-card root.
            moveMode = FileUtils.isInSavedRoot(Activity_File_Picker.this, currentDir.getAbsolutePath());
            // An empty tree-URI preference means access was never granted, so sdRootFile stays
            // null and the tree delete step is skipped.
            String treeUri = FileUtils.getStringPref(Activity_File_Picker.this, AppConstants.extUriTreeKey, "");
            if ((moveMode == 1) && !treeUri.equals("")) {
                sdRootFile = FileUtils.findDocumentFile(currentDir.getAbsolutePath(), Activity_File_Picker.this);
            }
        }
    }

    /**
     * A long press on a file starts selection mode with that file selected. A long press on a
     * folder returns false, so the list does not treat it as handled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        if (selectionMode) {
            selectionMode = false;
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            // Only regular files start selection. Folders can't be hidden or selected.
            if (!files.get(position).isFile())
                return false;
            selectionMode = true;
            bottomMenu.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            // Removed so further long presses do nothing until onBackPressed restores the
            // listener.
            listView.setOnItemLongClickListener(null);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }

            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }

            // Selects the pressed file and sets the header count and select-all icon.
            toggleSelection(position);
        }
        // Consumed, so the list does not also deliver a tap that would deselect the file.
        return true;
    }

    /**
     * Renders rows for the shared files list using a ViewHolder. Every reused row has its icon,
     * tint, text and highlight set again, so no state carries over from a previous file.
     */
    class FileListAdapter extends BaseAdapter {
        /**
         * Same object as the activity's files field. It is not a copy.
         */
        ArrayList<File> items;

        FileListAdapter(Context context, ArrayList<File> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since File rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered. The holder saves
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.vault_activity_files_hidden_list_items, parent, false);
                holder = new ViewHolder();

                holder.nameText = convertView.findViewById(R.id.textViewFolderName);
                holder.countText = convertView.findViewById(R.id.textViewFolderItemCount);
                holder.coverImage = convertView.findViewById(R.id.imageViewCoverImage);
                holder.mainLayout = convertView.findViewById(R.id.layMain);
                holder.checkBox = convertView.findViewById(R.id.checkBox1);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The theme tint is applied first. It is cleared only when a real thumbnail or package
            // icon replaces the tinted drawable.
            holder.coverImage.setColorFilter(themeColor);

            final File file = items.get(position);
            holder.nameText.setText(file.getName());
            if (file.isDirectory()) {
                holder.coverImage.setImageResource(R.drawable.ic_file_folder);
                // Counts every entry in the folder, without the extension filter or the
                // hidden-file rule. For example, a folder with 3 photos and 1 hidden file shows
                // "4".
                File[] flist = file.listFiles();
                int n = flist != null ? flist.length : 0;
                holder.countText.setText(String.valueOf(n).concat(" ").concat(getString(R.string.strFiles)));
            } else {
                holder.coverImage.setImageResource(R.drawable.ic_file_file);

                holder.countText.setText(FileUtils.formatSize(file.length()));
            }


            // Image files get a 256 by 256 center-cropped thumbnail loaded by Picasso. If loading
            // fails, the image placeholder is shown.
            if (FileUtils.isImageFile(file.getAbsolutePath())) {
                try {
                    String filePath = file.getAbsolutePath();
                    if (!filePath.equals("")) {
                        RequestCreator rc = Picasso.get().load(new File(filePath));
                        rc.resize(256, 256);
                        rc.error(R.drawable.ic_image_placeholder);
                        rc.centerCrop();
                        rc.into(holder.coverImage);
                        holder.coverImage.clearColorFilter();
                    } else {
                        holder.coverImage.setImageResource(R.drawable.ic_image_placeholder);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (FileUtils.isVideoFile(file.getAbsolutePath())) {
                try {
                    String filePath = file.getAbsolutePath();
                    // Glide loads a center-cropped preview from the video file. The video
                    // placeholder shows while loading and on error.
                    com.bumptech.glide.Glide.with(Activity_File_Picker.this).load(new File(filePath)).centerCrop()
                            .placeholder(R.drawable.ic_video_placeholder)
                            .error(R.drawable.ic_video_placeholder)
                            .into(holder.coverImage);
                    holder.coverImage.clearColorFilter();
                } catch (Exception ex) {
                    holder.coverImage.setImageResource(R.drawable.ic_video_placeholder);
                    ex.printStackTrace();
                }
            } else if (FileUtils.isAudioFile(file.getAbsolutePath())) {
                holder.coverImage.setImageResource(R.drawable.ic_file_audio);
            } else if (file.getAbsolutePath().endsWith(".doc") || file.getAbsolutePath().endsWith(".docx")) {
                holder.coverImage.setImageResource(R.drawable.ic_file_doc);
            } else if (file.getAbsolutePath().endsWith(".ppt") || file.getAbsolutePath().endsWith(".pptx")) {
                holder.coverImage.setImageResource(R.drawable.ic_file_ppt);
            } else if (file.getAbsolutePath().endsWith(".xls") || file.getAbsolutePath().endsWith(".xlsx")) {
                holder.coverImage.setImageResource(R.drawable.ic_file_xls);
            } else if (file.getAbsolutePath().endsWith(".pdf")) {
                holder.coverImage.setImageResource(R.drawable.ic_file_pdf);
            } else if (file.getAbsolutePath().endsWith(".txt")) {
                holder.coverImage.setImageResource(R.drawable.ic_file_text);
            } else if (file.getAbsolutePath().endsWith(".apk")) {
                PackageManager pm = getPackageManager();
                // Reads the package archive to use the app's own icon. If the file can't be parsed
                // the result is null, and the generic APK icon is shown.
                PackageInfo pinfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (pinfo != null) {
                    Drawable draw = pinfo.applicationInfo.loadIcon(pm);
                    holder.coverImage.setImageDrawable(draw);
                    holder.coverImage.clearColorFilter();
                } else {
                    holder.coverImage.setImageResource(R.drawable.ic_file_apk);
                }
            } else if (file.getAbsolutePath().endsWith(".zip")
                    || file.getAbsolutePath().endsWith(".zipx")
                    || file.getAbsolutePath().endsWith(".rar")
                    || file.getAbsolutePath().endsWith(".war")) {
                holder.coverImage.setImageResource(R.drawable.ic_file_zip);
            }

            // A selected row gets a translucent highlight and a visible check mark. Any other row
            // is reset to transparent with the check hidden.
            if (selectedFiles.contains(files.get(position))) {
                holder.mainLayout.setBackgroundColor(Color.parseColor("#4D0097A7"));
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.checkBox.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            TextView countText;
            ImageView coverImage;
            LinearLayout mainLayout;
            ImageView checkBox;
        }
    }

    /**
     * Full-screen guide shown when an SD-card move fails. Its button opens the system picker for a
     * document tree, and the result comes back in onActivityResult with the same request code.
     */
    public void showWriteAccessTutorial() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        // copyFrom keeps the dialog's existing window attributes and changes only the size.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        LinearLayout btnNext = dialog.findViewById(R.id.button1);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request permission
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Asks for read, write, persistable and prefix grants, so access can be kept
                // across restarts and covers every document under the chosen tree.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // onActivityResult matches this request code to find the tree picker's result.
                startActivityForResult(intent, 42);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Handles the tree picker result. It keeps the permission, checks that the chosen tree looks
     * like a storage root, saves it and retries the pending move through copyToSdCard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker does nothing here and shows no toast.
        if (resultCode == Activity_File_Picker.RESULT_OK) {
            if (requestCode == 42) {
                boolean success = false;
                Uri treeUri = resultData.getData();
                if (treeUri != null) {
                    int takeFlags = resultData.getFlags();
                    // Only the read and write bits are passed on, since
                    // takePersistableUriPermission accepts only those.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Keeps access to the tree after the app restarts.
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }
                    DocumentFile rootDir = DocumentFile.fromTreeUri(this, treeUri);
                    //check if path is valid (i.e. SD card root) file path
                    if (rootDir != null) {
                        // The presence of an "Android" directory is the only check that the chosen
                        // tree is a storage root.
                        DocumentFile androidDir = rootDir.findFile("Android");
                        if (androidDir != null) {
                            // save the tree Uri in preferences
                            FileUtils.putStringPref(this, AppConstants.extUriTreeKey, treeUri.toString());
                            // The saved tree is used right away to move the selection that is
                            // still pending from MoveFilesTask.
                            success = copyToSdCard();
                        }
                    }
                }
                // Any failure shows the same toast: no URI, no root, no "Android" directory, or a
                // failed copy of the last file.
                if (!success) {
                    Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Bottom-menu actions, all acting on selectedFiles.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layHide:
                // An interstitial is requested only when a network is available and the purchase
                // preference is empty. It loads asynchronously while the move starts.
                if (FileUtils.isNetworkAvailable(this) && (FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals(""))) {
                    loadInterstitialAd();
                }
                // The move starts regardless of the ad request.
                hideSelectedFiles();

                break;
            case R.id.layDelete:
                showDeleteConfirmation();
                break;
            case R.id.layShare:
                shareSelectedFiles();
                break;
        }
    }

    /**
     * Sets up the theme, views, intent options, list handlers and ads. The listing itself is
     * filled by reloadFiles from onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, because views take their style when they are
        // inflated.
        applyTheme();
        setContentView(R.layout.activity_file_picker);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.strSelectFiles));

        // Default start directory. The "file_path" extra below can replace it.
        currentDir = Environment.getExternalStorageDirectory();

        hiddenDb = new AppLockDatabase(this);

        noFilesText = (TextView) findViewById(R.id.textViewNoFilesFound);
        selectionCountText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        // The adapter wraps the shared files list, which is still empty here.
        adapter = new FileListAdapter(this, files);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);

        // The default accepts every name unless "accepted_file_extensions" supplies suffixes.
        acceptedExtensions = new String[0];

        // Only a non-null "file_path" string changes the start directory.
        if (getIntent().hasExtra("file_path")) {
            String dir = getIntent().getStringExtra("file_path");
            if (dir != null) {
                currentDir = new File(dir);
            }
        }

        // Any extras bundle sets folderName from "FOLDER_NAME", which is null when that key is
        // absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
        }

        if (getIntent().hasExtra("show_hidden_files")) {
            showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
        }

        // A non-null list of suffixes replaces the accept-all default.
        if (getIntent().hasExtra("accepted_file_extensions")) {
            ArrayList<String> collection = getIntent().getStringArrayListExtra("accepted_file_extensions");
            if (collection != null) {
                acceptedExtensions = collection.toArray(new String[collection.size()]);
            }
        }

        // In selection mode a tap toggles a file and ignores folders. Otherwise a folder is opened
        // with a fresh adapter and a file opens the options dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                // This path updates the count and the highlight but leaves the select-all icon
                // unchanged.
                if (selectionMode) {
                    if (file.isFile()) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                        } else {
                            selectedFiles.add(file);
                        }
                        adapter.notifyDataSetChanged();
                        String text = "Select Files (" + (selectedFiles.size()) + "/" + files.size() + ")";
                        selectionCountText.setText(text);
                    }
                } else {
                    // A tap descends into the folder and reloads with skipReFetchingRootFiles set,
                    // which installs a new adapter.
                    if (file.isDirectory()) {
                        currentDir = file;
                        reloadFiles(true);
                    } else {
                        // Passes the position so the options dialog acts on the entry shown in
                        // this row.
                        showFileOptions(position);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(this);

        // Replaces the earlier adapter with an equal one over the same files list.
        adapter = new FileListAdapter(this, files);
        listView.setAdapter(adapter);

        topLayout = (LinearLayout) findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
        // The theme color comes from the selectedAppColorKey preference, with colorPrimary as the
        // fallback. It colors the bottom menu, dialog headings and icon tint.
        themeColor = FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenu.setBackgroundColor(themeColor);
        bottomMenu.setVisibility(View.GONE);
        LinearLayout layHide = (LinearLayout) findViewById(R.id.layHide);
        layHide.setOnClickListener(this);
        LinearLayout layDelete = (LinearLayout) findViewById(R.id.layDelete);
        layDelete.setOnClickListener(this);
        LinearLayout layShare = (LinearLayout) findViewById(R.id.layShare);
        layShare.setOnClickListener(this);
        selectionCountText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);


        ImageView hideIcon = (ImageView) findViewById(R.id.imageViewHide);
        ImageView deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
        ImageView shareIcon = (ImageView) findViewById(R.id.imageViewShare);

        // The bottom-menu icons are tinted white so they stand out on the theme-colored bar.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));


        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping when every listed file is selected clears the selection. Otherwise it
                // selects them all (folders are not hidden, as with tap and long-press).
                ArrayList<File> listedFiles = new ArrayList<>();
                // Only regular files are gathered, so "all" means every listed file and never a
                // folder.
                for (File file : files) {
                    if (file.isFile()) listedFiles.add(file);
                }
                // Clears the selection when the count equals the number of listed files. For
                // example, with 3 files and 2 folders and 1 selected, a tap selects all 3.
                if (selectedFiles.size() == listedFiles.size()) {
                    selectedFiles = new ArrayList<>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else {
                    selectedFiles = new ArrayList<>();
                    selectedFiles.addAll(listedFiles);
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }

                // The header total still counts folders. In the example above it reads "Select
                // Files (3/5)".
                String text = "Select Files (" + (selectedFiles.size()) + "/" + files.size() + ")";
                selectionCountText.setText(text);
                adapter.notifyDataSetChanged();
            }
        });

        hideIcon.setImageResource(R.drawable.ic_lock);

        // A banner is loaded only when a network is available and the purchase preference is
        // empty.
        if (FileUtils.isNetworkAvailable(this)) {
            if (FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals("")) {
                loadBannerAd();
            }
        }
    }


    /**
     * Pauses the banner when it exists, before the activity pauses.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Releases the banner before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs each time the activity comes back to the front, for example after the viewer or share
     * target closes. The tasks also call it directly to refresh the list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Reloads through the existing adapter, so files changed elsewhere appear on return.
        reloadFiles(false);
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Loads the banner from the layout's ad view.
     */
    private void loadBannerAd() {
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The banner is made visible only after an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Requests an interstitial with the configured unit id and shows it as soon as it loads.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Stored first so showInterstitialAd finds it.
                        interstitialAd = ad;
                        showInterstitialAd();

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load is logged and leaves no ad to show.
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });

    }

    /**
     * Shows the loaded interstitial, if any.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // Only showing the ad is handled, and it drops the reference so the same ad is never
            // shown twice.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                }
            });

        }
    }

    /**
     * Maps the saved theme number, 0 through 24, to one of the AppThemeForAll styles. Any other
     * number leaves the activity's default theme, and it must run before setContentView.
     */
    private void applyTheme() {
        int selectedNumber = FileUtils.getIntPref(this, AppConstants.selectedAppNumberKey, 0);

        if (selectedNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (selectedNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (selectedNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (selectedNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (selectedNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (selectedNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (selectedNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (selectedNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (selectedNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (selectedNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (selectedNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (selectedNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (selectedNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (selectedNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (selectedNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (selectedNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (selectedNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (selectedNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (selectedNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (selectedNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (selectedNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (selectedNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (selectedNumber == 22) {
            setTheme(R.style.AppThemeForAll22);

        }
        if (selectedNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (selectedNumber == 24) {
            setTheme(R.style.AppThemeForAll24);

        }
    }
}
