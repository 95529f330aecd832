/*
 * Shows the vault's video folders as a grid of square tiles and lets the user create, rename and
 * delete folders, or move a folder's contents into another. Each tile shows a folder name, a count
 * string and a thumbnail. Folder rows and hidden-file rows come from AppLockDatabase.
 * reloadFolders rebuilds the folders list from them and refreshes the grid; it runs on every
 * resume and after each change. The menu on each tile opens dialogs that write to the database and
 * then call reloadFolders, and deletion runs on an AsyncTask. onCreateView must run first, since
 * it sets folderGrid, database, themeColor and columnWidth, which the rest of the code uses.
 */
package com.dev.applicationlock.vault;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.dev.applicationlock.R;
import com.dev.applicationlock.model.MediaItem;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.dev.applicationlock.vault.videos.Activity_Videos_Hidden;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Holds state shared between the grid, the dialogs and the adapters: the folders list read by
 * folderAdapter, and moveTarget and moveFolderNames read by moveAdapter.
 */
public class VideoFoldersFragment extends Fragment {

    private GridView folderGrid;
    private AppLockDatabase database;
    /**
     * Read from preferences in onCreateView and applied to dialog titles, dialog buttons and the
     * add button.
     */
    private int themeColor;
    private AdView adView;
    /**
     * Pixel size of each square tile; 100 holds only until onCreateView computes the real value
     * from the screen width.
     */
    private int columnWidth = 100;

    /**
     * reloadFolders replaces this with a new list each time; the adapters read the field when
     * called, so after notifyDataSetChanged they see the latest list.
     */
    private ArrayList<MediaItem> folders = new ArrayList<>();
    /**
     * Adapter for the tiles; items are looked up by position in folders, and each row stores its
     * position as a tag for the click handlers.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // Recycled rows skip inflation but are fully re-bound below, including tags and
            // listeners, so nothing from the previous position survives.
            if (rowView == null) {

                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with the parent but attachToRoot false gives the row GridView layout
                // params, which the next lines resize.
                rowView = inflater.inflate(R.layout.vault_fragment_images_folder_list_items,
                        parent, false);

            }

            // Width and height both take columnWidth, so every tile is square; e.g. with
            // columnWidth 495 each tile is 495 by 495 pixels.
            ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
            layoutParams.width = columnWidth;
            layoutParams.height = columnWidth;
            rowView.setLayoutParams(layoutParams);

            TextView folderNameTextView = (TextView) rowView.findViewById(R.id.textViewFolderName);
            TextView itemCountTextView = (TextView) rowView.findViewById(R.id.textViewFolderItemCount);
            ImageView menuImageView = (ImageView) rowView.findViewById(R.id.imageViewMenu);
            menuImageView.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            ImageView thumbnailImageView = (ImageView) rowView.findViewById(R.id.imageView1);
            // Reset to the placeholder before loading, so a recycled tile does not briefly show
            // the previous folder's thumbnail.
            thumbnailImageView.setImageResource(R.drawable.ic_video_placeholder);
            // The position tags on the row, name and menu views let the shared listeners below
            // find the folder for whichever view was tapped.
            rowView.setTag(position);
            folderNameTextView.setTag(position);
            menuImageView.setTag(position);

            folderNameTextView.setText(folders.get(position).getPath());
            itemCountTextView.setText(folders.get(position).getUri());

            try {

                String thumbnailPath = folders.get(position).getThumbnail();

                // An empty thumbnail is what reloadFolders stores for a folder with no hidden
                // files; a null value would throw here and be caught below, leaving the
                // placeholder set earlier.
                if (!thumbnailPath.equals("")) {

                    // Glide loads the file at thumbnailPath from disk, crops it to fill the square
                    // tile, and falls back to the placeholder if loading fails.
                    Glide.with(rowView.getContext()).load(new File(thumbnailPath))
                            .centerCrop()
                            .error(R.drawable.ic_video_placeholder)

                            .into(thumbnailImageView);

                } else {
                    thumbnailImageView.setImageResource(R.drawable.ic_video_placeholder);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            menuImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The first argument is what getName returns and the second what getPath
                    // returns. The menu receives them as folderId and folderName, and getPath is
                    // the value shown as the folder name in the grid.
                    showFolderMenu(folders.get((Integer) v.getTag()).getName()
                            , folders.get((Integer) v.getTag()).getPath());
                }
            });

            // Tapping the tile or its name opens the hidden-videos screen for that folder,
            // identified by the same value shown as the tile's name.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(requireActivity(), Activity_Videos_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getPath());
                    requireActivity().startActivity(intent);
                }
            });

            folderNameTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(requireActivity(), Activity_Videos_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getPath());
                    requireActivity().startActivity(intent);
                }
            });

            return rowView;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Code in this class works from the position and the folders list directly, so no item
            // or stable id is provided.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };


    /**
     * Builds the menu for one folder and hides options based on database state. With only one
     * folder, delete and move are removed, so the last folder cannot be deleted or emptied from
     * here. With no hidden files in the folder, move is removed.
     */
    private void showFolderMenu(final String folderId, final String folderName) {

        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // this will set layout for dialog in pop up layout
        dialog.setContentView(R.layout.dialog_folder_menu);
        // Set after setContentView so the dialog spans the screen width while its height follows
        // its content.
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.textViewTitle);
        titleTextView.setText(folderName);
        titleTextView.setBackgroundColor(themeColor);

        LinearLayout renameLayout = (LinearLayout) dialog.findViewById(R.id.layRename);
        LinearLayout deleteLayout = (LinearLayout) dialog.findViewById(R.id.layDelete);
        LinearLayout moveLayout = (LinearLayout) dialog.findViewById(R.id.layMove);

        // Each cursor is closed right after its count is read, since only the count is needed.
        Cursor folderCursor = database.getVideoFolders();

        if (folderCursor != null) {

            if (folderCursor.getCount() == 1) {
                deleteLayout.setVisibility(View.GONE);
                moveLayout.setVisibility(View.GONE);
            }

            folderCursor.close();
        }

        // Hidden files are looked up by the folder's name, not its id.
        Cursor hiddenFileCursor = database.getHiddenFilesInFolder(folderName, AppConstants.videosFolderName);

        if (hiddenFileCursor != null) {

            if (hiddenFileCursor.getCount() == 0) {
                moveLayout.setVisibility(View.GONE);
            }

            hiddenFileCursor.close();
        }

        // Each action opens its follow-up dialog and then dismisses this menu.
        renameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFolderNameDialog(folderId, folderName);
                dialog.dismiss();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDeleteFolder(folderId, folderName);
                dialog.dismiss();
            }
        });

        moveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showMoveFolderDialog(folderName);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Serves both create and rename: the add button passes empty strings, and the menu passes the
     * folder's id and name for a rename. The entered name is checked for blank and for duplicates
     * before anything is written.
     */
    private void showFolderNameDialog(final String folderId, final String folderName) {

        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // this will set layout for dialog in pop up layout
        dialog.setContentView(R.layout.dialog_new_folder);

        // Asks for the keyboard to open with the dialog so typing can start at once; the window is
        // checked for null before use.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText folderNameEditText = (EditText) dialog.findViewById(R.id.editTextFolderName);
        LinearLayout cancelLayout = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout createLayout = (LinearLayout) dialog.findViewById(R.id.layCreate);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.textViewTitle);
        titleTextView.setBackgroundColor(themeColor);
        TextView createFolderTextView = (TextView) dialog.findViewById(R.id.textViewCreate);
        TextView cancelTextView = (TextView) dialog.findViewById(R.id.textViewCancel);
        createFolderTextView.setTextColor(themeColor);
        cancelTextView.setTextColor(themeColor);
        folderNameEditText.setText(folderName);
        // Puts the cursor after the prefilled name, so a rename starts editing at its end; for a
        // new folder the length is 0.
        folderNameEditText.setSelection(folderName.length());

        // A new folder keeps the layout's default title; only a rename changes it.
        if (!folderName.equals(""))
            titleTextView.setText(getString(R.string.strRename));

        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        createLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String folder = folderNameEditText.getText().toString();

                if (folder.equals("")) {
                    // The test is against the empty string only, so a name made of spaces passes
                    // on to the duplicate check.
                    Toast.makeText(requireActivity(), "Folder name can not be blank", Toast.LENGTH_SHORT).show();
                } else if (!database.containsVideoFolder(folder)) {

                    // An empty folderId means create; the add button passes "" for both values.
                    // Otherwise this is a rename: hidden files are moved to the new name first,
                    // then the folder row itself is renamed.
                    if (folderId.equals(""))
                        database.insertVideoFolder(folder);
                    else {
                        database.updateHiddenFilesFolder(folderName, folder, AppConstants.videosFolderName);
                        database.updateVideoFolder(folderId, folder);
                    }

                    // Refreshes the grid so the new or renamed folder appears; on either error
                    // toast the dialog stays open so the name can be corrected.
                    reloadFolders();
                    dialog.dismiss();

                } else {
                    Toast.makeText(requireActivity(), "Folder name already exists", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Deletes each hidden video file of the folder from storage. Its database row is removed only
     * when File.delete returns true, so rows for files that could not be deleted stay.
     */
    private void deleteFolderFiles(String folder) {

        Cursor hiddenFilesCursor = database.getHiddenFilesInFolder(folder, AppConstants.videosFolderName);

        if (hiddenFilesCursor != null) {

            if (hiddenFilesCursor.moveToFirst()) {

                do {

                    // HiddenFilesNewName holds the on-disk path of the hidden file, which is also
                    // the value passed to deleteHiddenFile.
                    String filePath = hiddenFilesCursor.getString(hiddenFilesCursor.getColumnIndex("HiddenFilesNewName"));

                    if (new File(filePath).delete())
                        database.deleteHiddenFile(filePath);

                } while (hiddenFilesCursor.moveToNext());
            }

            hiddenFilesCursor.close();
        }
    }

    /**
     * Moves the deletion off the UI thread: onPreExecute shows a progress dialog that cannot be
     * cancelled, doInBackground deletes the files and then the folder row, and onPostExecute
     * closes the dialog and refreshes the grid.
     */
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {

            // Files are removed before the folder row; params[0] is the folder name and params[1]
            // the folder id, as passed by confirmDeleteFolder.
            deleteFolderFiles(params[0]);
            database.deleteVideoFolder(params[1]);

            // Always true; onPostExecute ignores the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {

            // Dismisses only a dialog that exists and is still showing.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            reloadFolders();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void confirmDeleteFolder(final String folderId, final String folderName) {

        // Nothing is deleted until the user confirms; the negative button only closes the alert.
        new AlertDialog.Builder(requireActivity())
                .setTitle("Delete folder")
                .setMessage("This will be permanently deleted, the folder and its all contents will be deleted, Do you want to proceed?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The arguments are passed in swapped order on purpose: the task reads
                        // params[0] as the name used to find hidden files and params[1] as the
                        // value handed to deleteVideoFolder.
                        new DeleteFolderTask().execute(folderName, folderId);
                    }

                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }

                })

                .show();
    }

    // large or xlarge screen layout
    private boolean isTabletLayout(Context context) {

        // Both large and xlarge screens count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // SCREENLAYOUT_SIZE_MASK isolates the size class within screenLayout so it can be compared
        // with the LARGE and XLARGE constants.
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Folder name chosen in the move dialog; empty means no choice yet. moveAdapter reads it to
     * check one radio button, and the move action reads it as the destination.
     */
    String moveTarget = "";
    /**
     * Names of the folders the files can be moved to, rebuilt each time the move dialog opens.
     */
    ArrayList<String> moveFolderNames = new ArrayList<>();

    /**
     * One adapter reused by every move dialog; it reads moveFolderNames and moveTarget on each
     * bind.
     */
    private BaseAdapter moveAdapter = new BaseAdapter() {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            if (rowView == null) {

                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }

            TextView folderNameTextView = (TextView) rowView.findViewById(R.id.textView6);
            RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.radioButton);
            folderNameTextView.setText(moveFolderNames.get(position));

            // The radio state is set in both branches because rows are recycled. Only the row
            // matching moveTarget is checked; e.g. a tap on the second row sets moveTarget to its
            // name, and the redraw unchecks the rest.
            if (moveFolderNames.get(position).equals(moveTarget))
                radioButton.setChecked(true);
            else
                radioButton.setChecked(false);

            return rowView;
        }

        @Override
        public int getCount() {
            return moveFolderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };

    /**
     * Lists every other folder as a target and, on confirm, files all hidden videos of folderName
     * under the chosen folder; the source folder row stays, now with no files.
     */
    private void showMoveFolderDialog(final String folderName) {

        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // this will set layout for dialog in pop up layout
        dialog.setContentView(R.layout.dialog_move_to);

        ListView listView = (ListView) dialog.findViewById(R.id.listView1);
        LinearLayout cancelLayout = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout moveLayout = (LinearLayout) dialog.findViewById(R.id.layMove);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.textViewTitle);
        titleTextView.setBackgroundColor(themeColor);
        TextView moveTextView = (TextView) dialog.findViewById(R.id.textViewMove);
        TextView cancelTextView = (TextView) dialog.findViewById(R.id.textViewCancel);
        moveTextView.setTextColor(themeColor);
        cancelTextView.setTextColor(themeColor);
        // A fresh list is assigned, so moveAdapter shows only this dialog's targets.
        moveFolderNames = new ArrayList<>();
        // a selection left over from an earlier dialog may name this or a deleted folder
        moveTarget = "";

        // The source folder is left out; e.g. with folders A, B and C and source B, the list is A
        // then C.
        for (int i = 0; i < folders.size(); i++) {

            if (!folders.get(i).getPath().equals(folderName))
                moveFolderNames.add(folders.get(i).getPath());
        }

        listView.setAdapter(moveAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Selecting a row records its name and redraws the list so the radio buttons
                // update.
                moveTarget = moveFolderNames.get(position);
                moveAdapter.notifyDataSetChanged();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        moveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The move runs only after a folder is chosen; otherwise a toast asks for one and
                // the dialog stays open.
                if (moveTarget.equals(""))
                    Toast.makeText(requireActivity(), "Please select a folder first", Toast.LENGTH_SHORT).show();
                else {
                    database.updateHiddenFilesFolder(folderName, moveTarget, AppConstants.videosFolderName);
                    reloadFolders();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds folders from the database with one entry per folder row, holding its id, name, a
     * thumbnail path and its hidden-video count, then binds or refreshes the grid.
     */
    private void reloadFolders() {

        folders = new ArrayList<>();
        Cursor folderCursor = database.getVideoFolders();

        if (folderCursor != null) {

            if (folderCursor.moveToFirst()) {

                do {

                    // The integer id is stored as a string, the form in which folder ids reach the
                    // rename and delete paths.
                    String folderId = String.valueOf(folderCursor.getInt(folderCursor.getColumnIndex("FoldersTableVideosColumnID")));
                    String folderName = folderCursor.getString(folderCursor.getColumnIndex("FoldersTableVideosName"));

                    Cursor hiddenFileCursor = database.getHiddenFilesInFolder(folderName, AppConstants.videosFolderName);

                    if (hiddenFileCursor != null) {

                        // moveToLast both checks that the folder has a hidden file and picks the
                        // last row as the thumbnail, while getCount gives the total; e.g. 3 rows
                        // give the third file as thumbnail and count "3".
                        if (hiddenFileCursor.moveToLast()) {

                            String thumbnail = hiddenFileCursor.getString(hiddenFileCursor.getColumnIndex("HiddenFilesNewName"));
                            String count = String.valueOf(hiddenFileCursor.getCount());
                            folders.add(new MediaItem(folderId, folderName, thumbnail, count));

                        } else {
                            // A folder with no files, or one whose query returns null, gets an
                            // empty thumbnail and count "0", which getView shows as the
                            // placeholder image.
                            folders.add(new MediaItem(folderId, folderName, "", "0"));
                        }

                        hiddenFileCursor.close();

                    } else {
                        folders.add(new MediaItem(folderId, folderName, "", "0"));
                    }

                } while (folderCursor.moveToNext());
            }

            folderCursor.close();
        }

        // The adapter is attached on the first load only; later loads just notify it, because it
        // reads the reassigned folders field.
        if (folderGrid.getAdapter() == null) {
            folderGrid.setAdapter(folderAdapter);
        } else {
            folderAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without a container no view is built, and none of the fields set below are initialized.
        if (container == null)
            return null;

        @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.vault_fragment_images,
                container, false);
        folderGrid = (GridView) layout.findViewById(R.id.gridView1);
        FloatingActionButton fab = (FloatingActionButton) layout.findViewById(R.id.fab);
        database = new AppLockDatabase(requireActivity());

        SharedPreferences pref = requireActivity().getSharedPreferences(
                AppConstants.preferencesName, Context.MODE_PRIVATE);
        themeColor = pref
                .getInt(AppConstants.selectedAppColorKey,
                        ContextCompat.getColor(requireActivity(), R.color.colorPrimary));

        // The list's only color is themeColor, so the add button is tinted with it.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{0}}, new int[]{themeColor});
        fab.setBackgroundTintList(colorStateList);
        // Phones get 2 columns; large and extra-large screens get 4.
        int columns = 2;

        if (isTabletLayout(requireActivity()))
            columns = 4;

        // Takes the screen width minus a 10 dp gap before, between and after the columns, and
        // splits it evenly with integer division; e.g. a width of 1080 px, 2 columns and 30 px for
        // 10 dp give (1080 - 90) / 2 = 495.
        columnWidth = ((ApplicationOwnGallery.displaySize.x - (columns + 1) * ApplicationOwnGallery.dpToPx(10)) / columns);
        folderGrid.setColumnWidth(columnWidth);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty id and name make the shared dialog create a new folder.
                showFolderNameDialog("", "");
            }
        });

        adView = (AdView) layout.findViewById(R.id.adView);
        // The banner is requested only when a network is available and the stored purchase value
        // is empty.
        if (FileUtils.isNetworkAvailable(requireActivity())) {
            String value = FileUtils.getStringPref(requireActivity(), AppConstants.proAppPurchasedKey, "");
            if (value.equals(""))
                loadBannerAd();
        }
        return layout;
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The view is made visible only once an ad has loaded; if no ad loads, its visibility is
        // left unchanged.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Lifecycle events are forwarded to the AdView; it is null when onCreateView returned
        // early, hence the checks here and in onPause and onResume.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume brings counts and thumbnails up to date, e.g. after returning
        // from the hidden-videos screen.
        reloadFolders();

        if (adView != null) {
            adView.resume();
        }
    }
}
