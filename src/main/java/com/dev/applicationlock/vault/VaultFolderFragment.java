/*
 * Lists the vault's file folders, each row showing a folder icon, a name and a file count, and
 * lets the user create, rename and delete folders or move one folder's files into another. Folder
 * rows and hidden-file rows both come from AppLockDatabase. loadFolders rebuilds the shared
 * folders list from them on every resume and after each change, and folderAdapter reads that list
 * by row position. Tapping a row opens Activity_File_Hidden for that folder. The row's menu icon
 * opens a dialog whose actions lead to the rename, delete-confirmation and move dialogs, and
 * deletion then runs in an AsyncTask. An ad banner is loaded only when the network is up and no
 * purchase value is stored.
 */
package com.dev.applicationlock.vault;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dev.applicationlock.R;
import com.dev.applicationlock.model.MediaItem;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.dev.applicationlock.vault.files.Activity_File_Hidden;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class VaultFolderFragment extends Fragment {

    /**
     * Set only when onCreateView decides to load an ad, so every lifecycle method checks it for
     * null before using it.
     */
    private AdView adView;
    /**
     * Created in onCreateView, so loadFolders and every dialog need that method to have run first.
     */
    private AppLockDatabase database;
    /**
     * Read from the stored app colour preference in onCreateView, falling back to colorPrimary; it
     * tints the FAB, the folder icons, the dialog headings and the dialog button labels.
     */
    private int accentColor;
    /**
     * The target picked in the move dialog; the empty string means nothing is picked, and Move
     * refuses to run in that state.
     */
    private String selectedFolder = "";
    /**
     * Replaced by a new list on each loadFolders call; folderAdapter reads through this field, so
     * it sees the new list once notifyDataSetChanged runs.
     */
    private ArrayList<MediaItem> folders = new ArrayList<>();
    /**
     * Move targets for the open move dialog: every loaded folder except the source folder, rebuilt
     * each time that dialog opens.
     */
    private ArrayList<String> folderNames = new ArrayList<>();
    private ListView listView;


    /**
     * getItem and getItemId return placeholders; the click handlers find a row's folder through
     * the position stored in the view tags instead.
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
        public View getView(int position, View convertView, ViewGroup group) {
            // A recycled view is reused as is, so everything below, including tags and listeners,
            // is set again on every call so that a reused row never keeps the previous row's
            // position.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.vault_fragment_files_list_items, group, false);
            }

            TextView labelTextView = convertView.findViewById(R.id.textViewFolderName);
            TextView countTextView = convertView.findViewById(R.id.textViewFolderItemCount);
            ImageView menuImageView = convertView.findViewById(R.id.imageViewMenu);
            menuImageView.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            menuImageView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorGrey));
            ImageView coverImageView = convertView.findViewById(R.id.imageViewCoverImage);
            coverImageView.setImageResource(R.drawable.ic_file_folder);
            coverImageView.setColorFilter(accentColor);

            // Each click handler reads the row index back from the clicked view's tag and looks
            // the folder up in folders at click time.
            convertView.setTag(position);
            labelTextView.setTag(position);
            menuImageView.setTag(position);

            labelTextView.setText(folders.get(position).getPath());
            // The count text is the stored count string, a space, then the strFiles resource; a
            // folder with 3 hidden files shows "3 " followed by that word.
            countTextView.setText(folders.get(position).getUri().concat(" ").concat(getString(R.string.strFiles)));

            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first argument becomes the key used for rename and delete, and the
                    // second becomes the name shown in the title and used for hidden-file queries.
                    showFolderMenu(folders.get((int) view.getTag()).getName(), folders.get((int) view.getTag()).getPath());
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(requireActivity(), Activity_File_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get((int) view.getTag()).getPath());
                    requireActivity().startActivity(intent);
                }
            });
            // The label gets the same handler as the row, so tapping the text also opens the
            // folder.
            labelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(requireActivity(), Activity_File_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get((int) view.getTag()).getPath());
                    requireActivity().startActivity(intent);
                }
            });

            return convertView;
        }
    };


    /**
     * Builds the per-folder action menu and hides the actions that cannot apply before showing it.
     */
    private void showFolderMenu(String key, String name) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView titleTextView = dialog.findViewById(R.id.textViewTitle);
        titleTextView.setText(name);
        titleTextView.setBackgroundColor(accentColor);

        LinearLayout renameLinearLayout = dialog.findViewById(R.id.layRename);
        LinearLayout deleteLinearLayout = dialog.findViewById(R.id.layDelete);
        LinearLayout moveLinearLayout = dialog.findViewById(R.id.layMove);

        Cursor cursor = database.getFileFolders();
        if (cursor != null) {
            // When only one folder exists, Delete and Move are hidden, so at least one folder
            // always remains and there is never a move with no other folder to receive the files.
            if (cursor.getCount() == 1) {
                deleteLinearLayout.setVisibility(View.GONE);
                moveLinearLayout.setVisibility(View.GONE);
            }
            cursor.close();
        }

        cursor = database.getHiddenFilesInFolder(name, AppConstants.filesFolderName);
        if (cursor != null) {
            // A folder with no hidden files has nothing to move, so Move is hidden.
            if (cursor.getCount() == 0) {
                moveLinearLayout.setVisibility(View.GONE);
            }
            cursor.close();
        }

        renameLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next dialog is opened before this menu closes; every action dismisses the
                // menu.
                showFolderDialog(key, name);
                dialog.dismiss();
            }
        });
        deleteLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteFolder(key, name);
                dialog.dismiss();
            }
        });
        moveLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoveDialog(name);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * folderKey is the folder key and is empty when creating. currentName is the current name,
     * prefilled and selected to its end.
     */
    private void showFolderDialog(String folderKey, String currentName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText editText = dialog.findViewById(R.id.editTextFolderName);
        LinearLayout cancelLinearLayout = dialog.findViewById(R.id.layCancel);
        LinearLayout createLinearLayout = dialog.findViewById(R.id.layCreate);
        TextView heading = dialog.findViewById(R.id.textViewTitle);
        heading.setBackgroundColor(accentColor);
        TextView createTextView = dialog.findViewById(R.id.textViewCreate);
        TextView cancelTextView = dialog.findViewById(R.id.textViewCancel);
        createTextView.setTextColor(accentColor);
        cancelTextView.setTextColor(accentColor);

        editText.setText(currentName);
        // Places the cursor after the prefilled text; for "Photos" the selection is at index 6,
        // and for create mode it is at 0.
        editText.setSelection(currentName.length());
        // The layout's own heading stays for create mode; any non-empty current name switches the
        // heading to the rename text.
        if (!currentName.equals("")) {
            heading.setText(getString(R.string.strRename));
        }
        cancelLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        createLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String folderName = editText.getText().toString();
                // Validation runs in order: a blank name is rejected first, then a name the
                // database already holds, and only then is the database written.
                if (folderName.equals("")) {
                    Toast.makeText(requireActivity(), "Folder name can not be blank", Toast.LENGTH_SHORT).show();
                } else if (database.containsFileFolder(folderName)) {
                    Toast.makeText(requireActivity(), "Folder name already exists", Toast.LENGTH_SHORT).show();
                } else {
                    // An empty folderKey means the dialog was opened from the FAB to create a
                    // folder. Otherwise it renames that folder.
                    if (folderKey.equals("")) {
                        database.insertFileFolder(folderName);
                    } else {
                        // Renaming updates two tables. Hidden-file rows are moved from the old
                        // name (currentName) to the typed one, and the folder row is renamed by its
                        // key (folderKey). Files are looked up by folder name, so they must
                        // follow the new name.
                        database.updateHiddenFilesFolder(currentName, folderName, AppConstants.filesFolderName);
                        database.updateFileFolder(folderKey, folderName);
                    }
                    // Reloads the list so the new or renamed folder appears before the dialog
                    // closes.
                    loadFolders();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }


    /**
     * Removes each hidden file of the named folder from storage, treating the HiddenFilesNewName
     * column as the file path. A database row is deleted only when its file was actually deleted,
     * so a file that fails to delete stays listed.
     */
    private void deleteFolderFiles(String folderName) {
        Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.filesFolderName);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String keyToDelete = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                    File file = new File(keyToDelete);
                    if (file.delete()) {
                        database.deleteHiddenFile(keyToDelete);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }


    /**
     * Nothing changes until the user presses DELETE; the negative button only closes the dialog.
     */
    private void confirmDeleteFolder(final String key, final String name) {
        new AlertDialog.Builder(requireActivity())
                .setTitle("Delete folder")
                .setMessage("This will be permanently deleted, the folder and its all contents will be deleted, Do you want to proceed?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The argument order, name then key, matches strings[0] and strings[1] in
                        // doInBackground.
                        new DeleteFolderTask().execute(name, key);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    // Deletes the folder's files (by folder name) and then the folder itself (by key)
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {

        /**
         * Created and shown on the UI thread in onPreExecute and dismissed in onPostExecute; it
         * cannot be cancelled while files are being removed.
         */
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            // Files are removed first by folder name, and the folder row is then removed by its
            // key.
            deleteFolderFiles(strings[0]);
            database.deleteFileFolder(strings[1]);
            // The result is always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
            // Runs on the UI thread after the background work, so the removed folder disappears
            // from the list here.
            loadFolders();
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
     * Reassigns every hidden file of folderName to the chosen folder by rewriting their folder
     * column; the source folder row itself stays, with zero files.
     */
    private void showMoveDialog(final String folderName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        final ListView listView = dialog.findViewById(R.id.listView1);
        LinearLayout cancelLinearLayout = dialog.findViewById(R.id.layCancel);
        LinearLayout moveLinearLayout = dialog.findViewById(R.id.layMove);
        TextView heading = dialog.findViewById(R.id.textViewTitle);
        heading.setBackgroundColor(accentColor);
        TextView moveTextView = dialog.findViewById(R.id.textViewMove);
        TextView cancelTextView = dialog.findViewById(R.id.textViewCancel);
        moveTextView.setTextColor(accentColor);
        cancelTextView.setTextColor(accentColor);

        folderNames = new ArrayList<>();
        // a selection left over from an earlier dialog may name this or a deleted folder
        selectedFolder = "";
        // With folders A, B and C loaded and B as the source, the list offers A and C.
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getPath().equals(folderName))
                folderNames.add(folders.get(i).getPath());
        }
        listView.setAdapter(folderNameAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembers the tapped name and redraws the list so that only that row's radio
                // button shows as checked.
                selectedFolder = folderNames.get(position);
                folderNameAdapter.notifyDataSetChanged();
            }
        });

        cancelLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        moveLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedFolder.equals("")) {
                    Toast.makeText(requireActivity(),
                            "Please select a folder first", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // After this update the source folder counts 0 files, so its menu will hide
                    // Move until files are added again.
                    database.updateHiddenFilesFolder(folderName, selectedFolder, AppConstants.filesFolderName);
                    loadFolders();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }


    /**
     * Draws move targets as a single-choice list; the checked state comes only from comparing each
     * name with selectedFolder, not from the ListView's own choice mode.
     */
    private BaseAdapter folderNameAdapter = new BaseAdapter() {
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
        public View getView(int position, View convertView, ViewGroup group) {
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.dialog_move_to_list_items, group, false);
            }

            TextView textView = convertView.findViewById(R.id.textView6);
            RadioButton radioButton = convertView.findViewById(R.id.radioButton);

            textView.setText(folderNames.get(position));
            // Both branches set the state because recycled rows would otherwise keep an earlier
            // check mark.
            if (folderNames.get(position).equals(selectedFolder)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return convertView;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container, no view is created, and neither database nor listView is set.
        if (container == null) {
            return null;
        }

        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.vault_fragment_files,
                container, false);

        database = new AppLockDatabase(requireActivity());

        listView = rootLayout.findViewById(R.id.listView1);
        FloatingActionButton floatingActionButton = rootLayout.findViewById(R.id.fab);

        accentColor = FileUtils.getIntPref(requireActivity(), AppConstants.selectedAppColorKey,
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
        // A single-colour state list tints the FAB background with the accent colour.
        floatingActionButton.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{accentColor}));

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty key and name put the shared dialog into create mode.
                showFolderDialog("", "");
            }
        });

        // An ad is requested only when the network is available and the purchase preference is
        // still at its empty default.
        if (FileUtils.isNetworkAvailable(requireActivity()) && FileUtils.getStringPref(requireActivity(),
                AppConstants.proAppPurchasedKey, "").equals("")) {
            // Get the adView from the layout
            adView = rootLayout.findViewById(R.id.adView);
            loadAd();
        }
        return rootLayout;
    }


    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the banner along with the fragment.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // Pauses the banner while the fragment is not in front.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        // Folders are reloaded each time the fragment resumes, including on return from a folder's
        // activity, so the names and counts match the database.
        loadFolders();
    }


    /**
     * Builds one MediaItem per folder row, passing the folder's id and name, the path of the last
     * hidden file in it, and its file count as a string. A folder with 3 files gives count "3" and
     * the third row's path; a folder with no rows, or a null cursor, gives "" and "0".
     */
    private void loadFolders() {
        folders = new ArrayList<>();
        Cursor cursor = database.getFileFolders();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("FoldersTableFilesColumnID")));
                    String key = cursor.getString(cursor.getColumnIndex("FoldersTableFilesName"));
                    Cursor filesCursor = database.getHiddenFilesInFolder(key, AppConstants.filesFolderName);
                    if (filesCursor != null) {
                        // moveToLast both checks that the folder has rows and positions the cursor
                        // on the last one for its path.
                        if (filesCursor.moveToLast()) {
                            String lastFilePath = filesCursor.getString(filesCursor.getColumnIndex("HiddenFilesNewName"));
                            String size = String.valueOf(filesCursor.getCount());
                            folders.add(new MediaItem(id, key, lastFilePath, size));
                        } else {
                            folders.add(new MediaItem(id, key, "", "0"));
                        }
                        filesCursor.close();
                    } else {
                        folders.add(new MediaItem(id, key, "", "0"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The adapter is attached on the first load only; later loads just notify it, since it
        // reads the replaced folders field.
        if (listView.getAdapter() == null) {
            listView.setAdapter(folderAdapter);
        } else {
            folderAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The banner is made visible only after an ad has loaded, so a failed request leaves the
     * layout's own visibility in place.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }


}
