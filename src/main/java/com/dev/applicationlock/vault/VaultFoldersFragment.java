/*
 * Shows the image vault's folders as a grid of square tiles, each with a thumbnail and a
 * hidden-file count, and handles creating, renaming, deleting and merging folders. refreshFolders
 * reads every folder row from AppLockDatabase, looks up that folder's hidden files, and rebuilds
 * the folders list that folderAdapter draws. Tile taps open Activity_Images_Hidden with the folder
 * name. The menu icon opens a dialog whose rename, delete and move actions write to the database
 * and then call refreshFolders again. Deletion runs in DeleteFolderTask off the UI thread. A
 * banner ad loads only when the network is up and the purchase preference is empty.
 */
package com.dev.applicationlock.vault;

import static com.dev.applicationlock.utils.AppConstants.imagesFolderName;
import static com.dev.applicationlock.utils.AppConstants.preferencesName;
import static com.dev.applicationlock.utils.AppConstants.proAppPurchasedKey;
import static com.dev.applicationlock.utils.AppConstants.selectedAppColorKey;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dev.applicationlock.R;
import com.dev.applicationlock.model.MediaItem;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.dev.applicationlock.vault.images.Activity_Images_Hidden;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class VaultFoldersFragment extends Fragment {
    private GridView folderGrid;
    /**
     * Side length in pixels of each square tile; the default is used only until onCreateView
     * computes the real width from the screen.
     */
    private int columnWidth = 100;
    /**
     * Replaced with a new list on each refresh rather than cleared; both adapters read this field
     * on every call, so they see the new list after notifyDataSetChanged.
     */
    private ArrayList<MediaItem> folders = new ArrayList<>();
    /**
     * getItem and getItemId return placeholders, so every lookup in this adapter and its click
     * listeners goes straight to folders by position.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is reset for each position, including the
            // icon, to stop a previous folder's thumbnail from showing.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.vault_fragment_images_folder_list_items, parent, false);
            }
            // Forces the tile to columnWidth in both directions so the grid cells stay square.
            convertView.getLayoutParams().width = columnWidth;
            convertView.getLayoutParams().height = columnWidth;
            convertView.setLayoutParams(convertView.getLayoutParams());
            TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
            TextView textViewFolderItemCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
            ImageView menuImageView = (ImageView) convertView.findViewById(R.id.imageViewMenu);
            menuImageView.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.imageView1);
            iconImageView.setImageResource(R.drawable.ic_image_placeholder);
            // The position is stored as a tag so the shared listeners read the row a recycled view
            // currently shows, not the one it was first built for.
            convertView.setTag(position);
            textViewFolderName.setTag(position);
            menuImageView.setTag(position);

            textViewFolderName.setText(folders.get(position).getPath());
            // The value placed in the count label comes from the fourth MediaItem argument in
            // refreshFolders, the hidden-file count as a string.
            textViewFolderItemCount.setText(folders.get(position).getUri());
            try {
                String path = folders.get(position).getThumbnail();
                // An empty thumbnail path marks a folder with no hidden files. Any other path is
                // decoded by Picasso at 256x256, center-cropped, with the placeholder shown until
                // it loads.
                if (!path.equals("")) {
                    RequestCreator request = Picasso.get().load(new File(path));
                    request.placeholder(R.drawable.ic_image_placeholder);
                    request.resize(256, 256);
                    request.centerCrop();
                    request.into(iconImageView);

                } else {
                    iconImageView.setImageResource(R.drawable.ic_image_placeholder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            textViewFolderName.setText(folders.get(position).getPath());
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first argument becomes the menu's id and the second its folder name.
                    // Both are read from the tapped tile's tag at click time.
                    showFolderMenu(folders.get((Integer) v.getTag()).getName(), folders.get((Integer) v.getTag()).getPath());
                }
            });
            // The tile and its name label both open the folder's hidden images, passing the folder
            // name as the FOLDER_NAME extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireActivity(), Activity_Images_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getPath());
                    requireActivity().startActivity(intent);
                }
            });
            textViewFolderName.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireActivity(), Activity_Images_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getPath());
                    requireActivity().startActivity(intent);
                }
            });
            return convertView;
        }
    };
    private AppLockDatabase database;
    /**
     * Accent color chosen in preferences. It tints the FAB and the dialog titles and buttons.
     */
    private int accentColor;

    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container there is no parent to inflate into, so no view is created and none of
        // the fields below are set.
        if (container == null) {
            return null;
        }
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.vault_fragment_images, container, false);
        folderGrid = (GridView) layout.findViewById(R.id.gridView1);
        FloatingActionButton fab = (FloatingActionButton) layout.findViewById(R.id.fab);
        database = new AppLockDatabase(requireActivity());
        // Falls back to the app's primary color when no accent color has been saved.
        accentColor = requireActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getInt(selectedAppColorKey, getResources().getColor(R.color.colorPrimary));
        // Uses a one-entry state list, so the FAB background always takes the accent color.
        fab.setBackgroundTintList(new ColorStateList(
                new int[][]
                        {
                                new int[]{0}
                        },
                new int[]{accentColor}
        ));
        // Large and xlarge screens get four columns; every other screen gets two.
        final int maxColumns = isTablet(requireActivity()) ? 4 : 2;
        // Subtracts one 10dp gap per column plus one extra edge gap, then divides the rest evenly.
        // For example, a 1080 px display with dpToPx(10) returning 30 and two columns gives (1080
        // - 3*30) / 2 = 495.
        columnWidth = (ApplicationOwnGallery.displaySize.x - ((maxColumns + 1) * ApplicationOwnGallery.dpToPx(10.0F))) / maxColumns;
        folderGrid.setColumnWidth(columnWidth);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFolderEditDialog("", "");
            }
        });

        /**
         * Ad components initialise and load
         * */
        adView = layout.findViewById(R.id.adView);
        // Ads load only when a network connection is reported and no purchase value is stored
        // under proAppPurchasedKey.
        if (FileUtils.isNetworkAvailable(requireActivity()) && FileUtils.getStringPref(requireActivity(), proAppPurchasedKey, "").equals(""))
            loadAd();


        return layout;
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The folder list is rebuilt on every resume, so changes made in Activity_Images_Hidden
        // show up when the user returns.
        refreshFolders();
        if (adView != null)
            adView.resume();
    }

    /**
     * id is the folder's row id, used for rename and delete. folderName is the label used to find
     * its hidden files.
     */
    private void showFolderMenu(final String id, final String folderName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(folderName);
        textViewTitle.setBackgroundColor(accentColor);
        LinearLayout layRename = (LinearLayout) dialog.findViewById(R.id.layRename);
        LinearLayout layDelete = (LinearLayout) dialog.findViewById(R.id.layDelete);
        LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);

        // When only one folder exists, delete and move are hidden, so there is always a folder
        // left and a place to move files.
        Cursor allFolders = database.getImageFolders();
        if (allFolders != null) {
            if (allFolders.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            allFolders.close();
        }

        // Move is also hidden when this folder has no hidden images, since there would be nothing
        // to reassign.
        Cursor hiddenFilesCount = database.getHiddenFilesInFolder(folderName, imagesFolderName);
        if (hiddenFilesCount != null) {
            if (hiddenFilesCount.getCount() == 0)
                layMove.setVisibility(View.GONE);
            hiddenFilesCount.close();
        }
        layRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFolderEditDialog(id, folderName);
                dialog.dismiss();
            }
        });
        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(id, folderName);
                dialog.dismiss();
            }
        });
        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoveDialog(folderName);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Serves both create and rename. An empty id means create, and defaultName pre-fills the field
     * and switches the title to the rename string.
     */
    private void showFolderEditDialog(final String id, final String defaultName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        final EditText editTextFolderName = (EditText) dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layCreate = (LinearLayout) dialog.findViewById(R.id.layCreate);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(accentColor);
        TextView textViewCreate = (TextView) dialog.findViewById(R.id.textViewCreate);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(accentColor);
        textViewCancel.setTextColor(accentColor);
        editTextFolderName.setText(defaultName);
        // Puts the cursor after the pre-filled name so typing appends to it.
        editTextFolderName.setSelection(defaultName.length());
        if (!defaultName.equals(""))
            textViewTitle.setText(getString(R.string.strRename));
        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editTextFolderName.getText().toString();
                if (name.equals("")) {
                    Toast.makeText(requireActivity(), "Folder name can not be blank", Toast.LENGTH_SHORT).show();
                } else if (!database.containsImageFolder(name)) {
                    if (id.equals("")) {
                        database.insertImageFolder(name);
                    } else {
                        // Hidden files are repointed from the old name to the new one before the
                        // folder row is renamed, so they follow the folder.
                        database.updateHiddenFilesFolder(defaultName, name, imagesFolderName);
                        database.updateImageFolder(id, name);
                    }
                    refreshFolders();
                    dialog.dismiss();
                } else {
                    Toast.makeText(requireActivity(), "Folder name already exists", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Deletes each hidden file in the folder from storage. A file's database row is removed only
     * if its file deletion succeeded, so files that fail stay listed.
     */
    private void deleteHiddenFiles(String folderName) {
        Cursor cursor = database.getHiddenFilesInFolder(folderName, imagesFolderName);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String newPath = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                    if (new File(newPath).delete()) {
                        database.deleteHiddenFile(newPath);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * The DELETE button starts the background task, while the negative button only closes the
     * alert.
     */
    private void confirmDelete(final String id, final String name) {
        new AlertDialog.Builder(requireActivity())
                .setTitle("Delete folder")
                .setMessage("This will be permanently deleted, the folder and its all contents will be deleted, Do you want to proceed?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Argument order matters: DeleteFolderTask reads the folder name at index
                        // 0 and the row id at index 1.
                        new DeleteFolderTask().execute(name, id);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private boolean isTablet(Context context) {
        // Masks out just the size bits of screenLayout so they can be compared against the size
        // constants.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Name picked in the move dialog. It is shared between the dialog's click handlers and
     * moveAdapter, which checks the matching row's radio button.
     */
    String selectedFolder = "";
    /**
     * Targets offered in the move dialog, rebuilt each time it opens.
     */
    ArrayList<String> folderNames = new ArrayList<>();
    private BaseAdapter moveAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }
            TextView textViewName = (TextView) convertView.findViewById(R.id.textView6);
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
            textViewName.setText(folderNames.get(position));
            // Both branches are needed because recycled rows keep their previous checked state.
            if (folderNames.get(position).equals(selectedFolder)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return convertView;
        }
    };

    /**
     * Moves every hidden image from currentName into the chosen folder by updating their folder
     * name in the database. The source folder itself is kept, now empty.
     */
    private void showMoveDialog(final String currentName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);
        ListView listView = (ListView) dialog.findViewById(R.id.listView1);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(accentColor);
        TextView textViewCreate = (TextView) dialog.findViewById(R.id.textViewMove);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(accentColor);
        textViewCancel.setTextColor(accentColor);
        folderNames = new ArrayList<>();
        // a selection left over from an earlier dialog may name this or a deleted folder
        selectedFolder = "";
        // Lists every folder except the source, so files can't be moved onto their own folder.
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getPath().equals(currentName))
                folderNames.add(folders.get(i).getPath());
        }

        listView.setAdapter(moveAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Redrawing the list moves the check mark to the tapped row, since getView
                // compares each name with selectedFolder.
                selectedFolder = folderNames.get(position);
                moveAdapter.notifyDataSetChanged();
            }
        });
        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written until a target is chosen. After the update the grid is
                // refreshed so the counts and thumbnails change.
                if (selectedFolder.equals(""))
                    Toast.makeText(requireActivity(), "Please select a folder first", Toast.LENGTH_SHORT).show();
                else {
                    database.updateHiddenFilesFolder(currentName, selectedFolder, imagesFolderName);
                    refreshFolders();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds one MediaItem per folder row from the database, in cursor order, and then attaches
     * the adapter on the first call or notifies it after that.
     */
    private void refreshFolders() {
        folders = new ArrayList<>();
        Cursor cursor = database.getImageFolders();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("FoldersTableImagesColumnID")));
                    String folderName = cursor.getString(cursor.getColumnIndex("FoldersTableImagesName"));

                    // One query per folder gives both the thumbnail and the count. For example, a
                    // folder with three hidden files gets count "3" and the path of the last of
                    // those rows.
                    Cursor thumbCursor = database.getHiddenFilesInFolder(folderName, imagesFolderName);
                    if (thumbCursor != null) {
                        if (thumbCursor.moveToLast()) {
                            String imagePath = thumbCursor.getString(thumbCursor.getColumnIndex("HiddenFilesNewName"));
                            String count = String.valueOf(thumbCursor.getCount());
                            folders.add(new MediaItem(id, folderName, imagePath, count));
                        } else {
                            folders.add(new MediaItem(id, folderName, "", "0"));
                        }
                        thumbCursor.close();
                    } else {
                        folders.add(new MediaItem(id, folderName, "", "0"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // setAdapter is called only once. Later refreshes notify the existing adapter, which reads
        // the newly assigned folders list.
        if (folderGrid.getAdapter() == null) {
            folderGrid.setAdapter(folderAdapter);
        } else
            folderAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the deletion off the UI thread, with a progress dialog that the user can't cancel shown
     * from before the work starts until it ends.
     */
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        /**
         * Files are removed before the folder row, using the name to find them and then the id to
         * delete the row. The result is always true and is not read.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            deleteHiddenFiles(strings[0]);
            database.deleteImageFolder(strings[1]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            refreshFolders();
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

    /**
     * The ad view stays hidden until the listener reports a loaded ad, so a failed request leaves
     * no empty space on screen.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }
}
