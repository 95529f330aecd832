/*
 * Shows the images of one folder, as listed by MediaStore, in a thumbnail grid, and lets the user
 * pick some to hide in the vault, delete or share. Each onResume runs LoadImagesTask, which
 * replaces allImagePaths. The grid adapter draws from allImagePaths and marks the entries found in
 * selectedPaths, which the click, long-click, select-all and back handlers edit. HideImagesTask
 * and DeleteImagesTask walk selectedPaths off the main thread, collect the paths they handled, and
 * remove those from allImagePaths only in onPostExecute, back on the main thread. When plain file
 * access fails, showWriteAccessTutorial launches the document tree picker, and onActivityResult
 * stores the granted tree URI and calls moveSelectedToSdCard, steered by retryDelete.
 */
package com.dev.applicationlock.vault.images;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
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
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Grid screen for one folder. Selection state lives in selectionMode and selectedPaths, and the
 * bottom bar (hide, delete, share) and the top select-all bar are visible only while selectionMode
 * is true. Banner and interstitial ads load only when a network is available and the purchase
 * preference is empty or unset.
 */
public class Activity_Images_Gallery_Images extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set from the FOLDER_PATH extra, or empty when that extra is missing. LoadImagesTask keeps
     * only images whose parent directory equals it exactly, and FileUtils uses it to choose the
     * storage mode and to find the folder's document tree.
     */
    String folderPath = "";
    String folderName = "";
    /**
     * Grid data in MediaStore date_modified descending order. Grid positions index into it, and
     * the same position is sent to the single-image screen. LoadImagesTask swaps in a new list
     * object, and the hide and delete tasks shrink it after they finish.
     */
    ArrayList<String> allImagePaths = new ArrayList<>();
    /**
     * Paths the user marked, matched against allImagePaths entries by string equality. The
     * select-all handler and HideImagesTask assign a new list instead of clearing the old one, so
     * a reference taken earlier does not see later changes.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();

    SharedPreferences prefs;
    /**
     * Stored theme number, read in onCreate. applyTheme maps 0 to 24 to styles, and any other
     * number leaves the activity's default theme.
     */
    int themeIndex;

    /**
     * Value FileUtils.isInSavedRoot returns for folderPath. HideImagesTask renames files into the
     * app's hidden folder for 0, moves them under the stored external storage path for 1, and
     * treats any other value as a failure.
     */
    int storageMode = 0;
    // Tells moveSelectedToSdCard whether tree access was asked for after a failed delete, which it
    // then retries, or after a failed hide.
    boolean retryDelete = false;

    /**
     * Receives one record per hidden image: the original path, the new path, the folder name and
     * the images folder constant.
     */
    AppLockDatabase vaultDb;

    /**
     * Stays null until onCreateOptionsMenu runs.
     */
    MenuItem editMenuItem;
    GridView gridView;
    LinearLayout hideLayout, deleteLayout, shareLayout, bottomMenuLayout, topLayout;
    ImageView hideIcon, deleteIcon, shareIcon, selectAllIcon;
    TextView selectionText;
    /**
     * While true, a tap toggles an image's selection instead of opening it, and the long-click
     * listener is detached.
     */
    boolean selectionMode = false;

    /**
     * Square cell edge in pixels. The default of 100 is replaced in onCreate, before
     * LoadImagesTask gives the grid its adapter.
     */
    int thumbnailSize = 100;

    AdView adView;
    /**
     * Held only between loading and showing. It is cleared once the ad is shown or when loading
     * fails.
     */
    private InterstitialAd interstitialAd;

    /**
     * Picks one style per stored number from 0 to 24. It must run before setContentView, as
     * onCreate does, because views take their theme attributes when they are inflated.
     */
    private void applyTheme() {
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }

        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }

        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }

        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }

        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }

        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }

        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }

        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }

        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }

        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }

        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }

        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }

        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }

        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }

        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }

        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }

        if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }

        if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }

        if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }

        if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }

        if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }

        if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }

        if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }

        if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }

        if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preferences file also supplies the bottom bar colour, the external storage path
        // and the stored tree URI used later.
        prefs = getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        themeIndex = prefs.getInt(AppConstants.selectedAppNumberKey, 0);
        applyTheme();

        setContentView(R.layout.vault_activity_images_gallery_images);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // With no extras, folderPath stays empty and the title keeps its default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            folderName = bundle.getString("FOLDER_NAME");
            folderPath = bundle.getString("FOLDER_PATH");
            if (folderPath == null) {
                folderPath = "";
            }
            // The title is the last path segment. For "/storage/emulated/0/DCIM/Camera" it is
            // "Camera". A path with no slash leaves the default title.
            if (folderPath.contains("/")) {
                setTitle(folderPath.substring(folderPath.lastIndexOf("/") + 1));
            }
        }

        vaultDb = new AppLockDatabase(this);

        // Computed once here for the hide flow. DeleteImagesTask computes it again when it starts.
        storageMode = FileUtils.isInSavedRoot(this, folderPath);

        gridView = findViewById(R.id.gridView1);

        int gridThumbColumnCount = 3;
        // Large and extra-large screens get five columns instead of three.
        if (isTablet(this)) {
            gridThumbColumnCount = 5;
        }

        // Cell size: the width value minus one dpToPx(1.0F) gap per column plus one, split across
        // the columns. With 3 columns, displaySize.x of 1080 and dpToPx(1.0F) of 3, each cell is
        // (1080 - 12) / 3 = 356.
        thumbnailSize = (ApplicationOwnGallery.displaySize.x - ApplicationOwnGallery.dpToPx(1.0F) * (gridThumbColumnCount + 1)) / gridThumbColumnCount;

        gridView.setColumnWidth(thumbnailSize);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the path's membership, refreshes the count
                // label, and shows the checked select-all icon only when every image is selected.
                // With 2 of 5 selected the label reads "Select Images(2/5)" and the icon is
                // unchecked.
                if (selectionMode) {
                    if (selectedPaths.contains(allImagePaths.get(position))) {
                        selectedPaths.remove(allImagePaths.get(position));
                    } else {
                        selectedPaths.add(allImagePaths.get(position));
                    }
                    String selectionLabel = "Select Images(" + selectedPaths.size() + "/" + allImagePaths.size() + ")";
                    selectionText.setText(selectionLabel);
                    int selectAllIconRes = R.drawable.ic_check;
                    if (!(selectedPaths.size() == allImagePaths.size())) {
                        selectAllIconRes = R.drawable.ic_uncheck;
                    }
                    selectAllIcon.setImageResource(selectAllIconRes);
                    imageAdapter.notifyDataSetChanged();
                    return;
                }
                // Outside selection mode, the single-image screen receives the grid position
                // together with the folder name and path.
                Intent intent = new Intent(Activity_Images_Gallery_Images.this, Activity_Images_Gallery_Images_Single.class);
                intent.putExtra("POSITION", position);
                intent.putExtra("FOLDER_NAME", folderName);
                intent.putExtra("FOLDER_PATH", folderPath);
                startActivity(intent);
            }
        });
        gridView.setOnItemLongClickListener(this);

        topLayout = findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenuLayout = findViewById(R.id.layBottomMenu);
        // The bottom bar takes the colour stored in preferences and falls back to colorPrimary.
        bottomMenuLayout.setBackgroundColor(prefs.getInt(AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary)));
        bottomMenuLayout.setVisibility(View.GONE);
        hideLayout = findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);
        deleteLayout = findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout = findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);
        selectionText = findViewById(R.id.textViewSelectImages);
        selectAllIcon = findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        hideIcon = findViewById(R.id.imageViewHide);
        deleteIcon = findViewById(R.id.imageViewDelete);
        shareIcon = findViewById(R.id.imageViewShare);

        // The three action icons are tinted white against that bar.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between none and all. When every image is selected it starts an empty
                // list; otherwise it copies allImagePaths, so a partial selection becomes a full
                // one.
                if (selectedPaths.size() == allImagePaths.size()) {
                    selectedPaths = new ArrayList<>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else {
                    selectedPaths = new ArrayList<>(allImagePaths);
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }
                String selectionLabel = "Select Images(" + selectedPaths.size() + "/" + allImagePaths.size() + ")";
                selectionText.setText(selectionLabel);
                imageAdapter.notifyDataSetChanged();
            }
        });

        //Setup ads
        if (FileUtils.isNetworkAvailable(this) && FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals("")) {
            loadBannerAd();
        }
    }

    /**
     * True for the large and extra-large screen size buckets, read through SCREENLAYOUT_SIZE_MASK.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Starts selection mode with the pressed image already selected, then detaches itself as the
     * long-click listener; onBackPressed attaches it again when selection mode ends. The home icon
     * becomes a close icon, which routes through onBackPressed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) {
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            selectedPaths.add(allImagePaths.get(position));
            imageAdapter.notifyDataSetChanged();
            selectionMode = true;
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
            String selectionLabel = "Select Images(" + selectedPaths.size() + "/" + allImagePaths.size() + ")";
            selectionText.setText(selectionLabel);
        }
        // Returning true consumes the long click, so no item click follows to toggle the image off
        // again.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // The menu's first item is kept so selection mode can hide it and show it again when
        // leaving. It is null until the menu is created, hence the null checks elsewhere.
        editMenuItem = menu.getItem(0);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home goes through onBackPressed, so in selection mode it ends the selection instead of
        // closing the screen.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit:

                // The edit item enters selection mode keeping the current selection, which is
                // empty after onBackPressed cleared it, and resets the select-all icon to
                // unchecked. The item hides itself until selection mode ends.
                if (!selectionMode) {
                    selectionMode = true;
                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    gridView.setOnItemLongClickListener(null);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    }

                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }

                    String selectionLabel = "Select Images(" + selectedPaths.size() + "/" + allImagePaths.size() + ")";
                    selectionText.setText(selectionLabel);

                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onClick(View view) {
        // Hide starts the interstitial load and the hide task side by side, and the ad shows
        // whenever it arrives without holding up the hide. Delete waits for a confirmation first,
        // and share passes the current selection to FileUtils.
        switch (view.getId()) {

            case R.id.layHide:

                //show Ad
                if (FileUtils.isNetworkAvailable(this) && FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals("")) {
                    loadInterstitialAd();
                }  //Ad's end

                hideSelectedImages();
                break;
            case R.id.layDelete:
                confirmDelete();
                break;
            case R.id.layShare:
                shareImages();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back clears the selection and restores the normal grid, listener and
        // icons; otherwise it closes the screen. The check after that also closes the screen when
        // the list is empty, which covers moveSelectedToSdCard removing the last image before it
        // calls here.
        if (selectionMode) {
            selectedPaths.clear();
            imageAdapter.notifyDataSetChanged();
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            finish();
        }

        if (allImagePaths.size() == 0) {
            finish();
        }
    }

    private void hideSelectedImages() {
        // An empty selection only shows a toast; otherwise the hide runs in HideImagesTask.
        if (selectedPaths.size() == 0) {
            Toast.makeText(this, "No images selected", Toast.LENGTH_SHORT).show();
        } else {
            new HideImagesTask().execute();
        }
    }

    private void confirmDelete() {
        // Deletion starts only from the dialog's DELETE button. The negative button has an empty
        // handler, so choosing it just closes the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Delete image")
                .setMessage("Are you sure you want to delete selected images?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteImagesTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void shareImages() {
        // Shares whatever paths are selected at the moment of the tap.
        FileUtils.shareImagePaths(this, selectedPaths);
    }

    /**
     * Shows a full-screen guide whose button opens the system folder picker and then closes the
     * guide. The picker answers in onActivityResult under request code 42. The persistable flag
     * lets that method keep the grant across restarts through takePersistableUriPermission.
     */
    public void showWriteAccessTutorial() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // If the dialog has no window yet, it keeps its default size.
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        LinearLayout button = dialog.findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivityForResult(intent, 42);
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Runs synchronously from onActivityResult once a tree is granted. It looks up folderPath's
     * document tree, then for each selected path the child document with the same file name. When
     * retryDelete is true, the delete flow asked for access, so it only deletes through the tree.
     * When false, the hide flow asked, so it first copies the file to the external storage path
     * and records it as hidden. result is overwritten for every file, so the return value reflects
     * the last selected file. It stays false when the tree is not found or an exception is thrown.
     */
    private boolean moveSelectedToSdCard() {
        boolean result = false;
        try {
            DocumentFile root = FileUtils.findDocumentFile(folderPath, this);
            if (root != null) {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String filePath = selectedPaths.get(i);
                    // Only direct children of the folder's tree are searched, by bare file name.
                    DocumentFile sourceFile = root.findFile(FileUtils.getFileName(filePath));
                    if (sourceFile != null) {
                        String fileName = FileUtils.getFileName(filePath);
                        // The target sits under the stored external storage path, as returned by
                        // FileUtils.getFreeFilePath for this file name.
                        String newPath = FileUtils.getFreeFilePath(prefs.getString(AppConstants.extStoragePathKey, "") + "/" + fileName);
                        // For a hide, the image is copied there first; the original is deleted only
                        // after a complete copy, and recorded as hidden only when both worked.
                        boolean copied = retryDelete;
                        if (!retryDelete) {
                            try (InputStream in = new FileInputStream(filePath); OutputStream out = new FileOutputStream(newPath)) {
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                                copied = true;
                            } catch (IOException ioe) {
                                // A failed copy removes the partial target file and leaves the
                                // source in place.
                                new File(newPath).delete();
                                ioe.printStackTrace();
                                copied = false;
                            }
                        }
                        result = copied && sourceFile.delete();

                        // After a move or a delete, the path is dropped from the media store and
                        // from the grid list. onResume, which runs after onActivityResult, reloads
                        // the list in any case.
                        if (result) {
                            FileUtils.removeFromMediaStore(this, filePath);

                            //add to database
                            if (!retryDelete) vaultDb.insertHiddenFile(filePath, newPath, folderName, AppConstants.imagesFolderName);
                            allImagePaths.remove(filePath);
                        }
                    } else {
                        // A name missing from the tree counts as a failure for this file.
                        result = false;
                    }
                }
                // After the loop this ends selection mode and refreshes the grid, or closes the
                // screen if the list became empty.
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only a successful answer to the picker's request code 42 is handled. A cancelled pick
        // changes nothing and shows no message.
        if (resultCode == Activity.RESULT_OK && requestCode == 42) {
            boolean isExtSDFolderSelected = false;
            Uri treeUri = resultData.getData();
            if (treeUri != null) {
                int takeFlags = resultData.getFlags();
                // Only the read and write bits are kept, because takePersistableUriPermission
                // accepts just those.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }

                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                // The picked folder is accepted as a storage root only when it has a direct child
                // named Android. Anything else, or a failed move, leads to the toast below. The
                // URI is saved before the move, so later tasks find it through the preference.
                if (pickedDir != null && pickedDir.findFile("Android") != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(AppConstants.extUriTreeKey, treeUri.toString());
                    editor.apply();
                    isExtSDFolderSelected = moveSelectedToSdCard();
                }
            }
            if (!isExtSDFolderSelected) {
                Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adapter over allImagePaths. getItem and getItemId return fixed placeholders, and the
     * listeners work with positions instead.
     */
    private BaseAdapter imageAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return allImagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are. New cells are inflated against the parent
            // without attaching, so they get grid layout params that the next step can resize.
            if (convertView == null) {
                // Get a new instance of the layout XML file
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
            }

            // Every cell is forced to a thumbnailSize square, for example 356 by 356 with the
            // numbers worked in onCreate.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = params.width = thumbnailSize;
            convertView.setLayoutParams(params);

            ImageView imgViewSelection = convertView.findViewById(R.id.imageView2);
            ImageView imgViewCheckBox = convertView.findViewById(R.id.checkBox1);
            int visibility = View.GONE;
            // The overlay and the check mark are shown together only for selected paths. That is
            // why every selection change calls notifyDataSetChanged.
            if (selectedPaths.contains(allImagePaths.get(position))) {
                visibility = View.VISIBLE;
            }

            imgViewSelection.setVisibility(visibility);
            imgViewCheckBox.setVisibility(visibility);

            ImageView imageView = convertView.findViewById(R.id.imageView1);
            try {
                String imgPath = allImagePaths.get(position);
                // Picasso decodes the file at 256 by 256 with a center crop whatever the cell
                // size. It shows a grey placeholder while loading and another drawable if decoding
                // fails.
                RequestCreator requestCreator = Picasso.get().load(new File(imgPath));
                requestCreator.placeholder(R.drawable.ic_placeholder_grey);
                requestCreator.error(R.drawable.ic_image_placeholder);
                requestCreator.resize(256, 256);
                requestCreator.centerCrop();
                requestCreator.into(imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }


    };

    /**
     * Loads the folder's image paths behind a modal progress dialog and hands them to the grid
     * only on the main thread, in onPostExecute.
     */
    private class LoadImagesTask extends AsyncTask<String, String, String> {
        ProgressDialog loadingDialog;
        ContentResolver resolver;
        ArrayList<String> loadedPaths = new ArrayList<>();

        protected void onPreExecute() {
            //Show loader
            loadingDialog = new ProgressDialog(Activity_Images_Gallery_Images.this);
            loadingDialog.setMessage("Please wait..");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        protected String doInBackground(String... args) {

            // A fresh list on every load, handed to the grid in onPostExecute. This task runs on each
            // onResume, so coming back from the single-image screen or the folder picker reloads
            // the grid.
            resolver = getContentResolver();
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED
            };
            Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, // Which columns to return
                    null,       // Which rows to return
                    null,       // Selection arguments (none)
                    "date_modified DESC"        // Ordering
            );

            // Only the DATA column is read. Subfolders are excluded: folderPath "/sdcard/DCIM"
            // keeps "/sdcard/DCIM/a.jpg" but drops "/sdcard/DCIM/Camera/b.jpg".
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    String path = cursor.getString(dataColumn);
                    String folder = path.substring(0, path.lastIndexOf("/"));
                    if (folder.equals(folderPath)) {
                        loadedPaths.add(path);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            // The adapter is attached on the first load; later loads only notify it, because the
            // adapter reads the field directly.
            allImagePaths = loadedPaths;
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(imageAdapter);
            } else {
                imageAdapter.notifyDataSetChanged();
            }

            // Dismiss the progress dialog
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // An empty folder closes the screen, including when its images were all hidden or
            // deleted before this resume.
            if (allImagePaths.size() == 0) {
                finish();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Get the files
        new LoadImagesTask().execute();
        // The banner follows the activity lifecycle: it is resumed here, paused in onPause and
        // destroyed in onDestroy.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Moves the selected images out of the folder behind a donut progress dialog. onPreExecute
     * sums the sizes and looks up the document tree. doInBackground moves file by file, publishing
     * the file number, total bytes and moved bytes. onPostExecute updates the grid or asks for
     * tree access.
     */
    private class HideImagesTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText, subText, countText;
        /**
         * The byte counters span all files, so the percentage covers the whole selection rather
         * than one file.
         */
        long totalBytes = 0, copiedBytes = 0;
        long lastUpdateTime = 0;
        DocumentFile root = null;
        ArrayList<String> hiddenPaths = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            // Holds the outcome of the current file and is returned after the loop, so the task
            // result describes the last selected file only.
            boolean deleted = false;

            for (int i = 0; i < selectedPaths.size(); i++) {

                String path = selectedPaths.get(i);

                String fileName = FileUtils.getFileName(path);
                String newPath = "";

                if (storageMode == 0) {
                    // Move to private folder
                    copiedBytes += new File(path).length();
                    // A rename moves no data, so the whole file counts as done before the rename
                    // and progress advances one file at a time.
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                    newPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix;
                    newPath = FileUtils.getFreeFilePath(newPath + "/" + fileName);
                    deleted = new File(path).renameTo(new File(newPath));
                } else if (storageMode == 1) {
                    // Move to external storage
                    newPath = FileUtils.getFreeFilePath(prefs.getString(AppConstants.extStoragePathKey, "") + "/" + fileName);
                    // The length is read before the rename, because the source path no longer
                    // exists afterwards.
                    long fileLength = new File(path).length();
                    // File.renameTo fails across filesystems; in that case the byte copy below is
                    // used instead.
                    deleted = new File(path).renameTo(new File(newPath));
                    boolean copied = false;
                    if (deleted) {
                        copiedBytes += fileLength;
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                    } else {
                        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(newPath)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                                copiedBytes += len;
                                long updateTime = System.currentTimeMillis();
                                // During a copy, progress is published at most once per
                                // AppConstants.progressUpdateInterval milliseconds.
                                if (updateTime - lastUpdateTime > AppConstants.progressUpdateInterval) {
                                    lastUpdateTime = updateTime;
                                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                }
                            }
                            in.close();
                            out.close();
                            copied = true;
                            // The source is deleted only after the full copy succeeded. If that
                            // delete fails, deleted stays false while copied is true, which
                            // enables the tree fallback.
                            deleted = new File(path).delete();
                        } catch (IOException ioe) {
                            // A failed copy removes the partial target file and leaves the source
                            // where it was.
                            new File(newPath).delete();
                            ioe.printStackTrace();
                        }
                    }

                    // Last fallback when the copy was made but the source could not be deleted;
                    // root is set only when a tree URI was stored before the task started.
                    if (!deleted && copied && root != null) {
                        DocumentFile file = root.findFile(FileUtils.getFileName(path));
                        if (file != null) {
                            deleted = file.delete();
                        }
                    }

                } else {
                    // Any other storage mode moves nothing and counts as a failure.
                    deleted = false;
                }

                // Only files that left their place are dropped from the media store, recorded in
                // the vault database and removed from the grid list. Files that failed stay
                // selected and visible. The list is the grid's, so it changes in onPostExecute.
                if (deleted) {
                    //remove from media store
                    FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images.this, path);

                    //add to database
                    vaultDb.insertHiddenFile(path, newPath, folderName, AppConstants.imagesFolderName);
                    hiddenPaths.add(path);
                }
            }

            return deleted;
        }

        protected void onProgressUpdate(String... params) {
            try {
                // params hold the one-based file number, the total bytes and the moved bytes, all
                // as strings.
                String currentFileNumber = params[0];
                String totalSize = FileUtils.formatSize(Long.parseLong(params[1]));
                String copiedSize = FileUtils.formatSize(Long.parseLong(params[2]));

                // Integer percent of the whole selection: 3145728 of 12582912 bytes gives 25. With
                // a total of 0 the long division throws, and the catch skips this update.
                long progressValue = Long.parseLong(params[2]) * 100 / Long.parseLong(params[1]);
                donutProgress.setProgress(progressValue);
                subText.setText(copiedSize.concat("/").concat(totalSize));
                countText.setText(currentFileNumber.concat("/").concat(String.valueOf(selectedPaths.size())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPostExecute(Boolean result) {
            // Handled paths leave the grid list first. In mode 1, a false result keeps the
            // selection and asks for tree access with retryDelete false, so moveSelectedToSdCard
            // repeats the hide. Otherwise the selection is dropped and the screen leaves selection
            // mode, or closes when no image is left.
            allImagePaths.removeAll(hiddenPaths);
            if (storageMode == 1 && !result) {
                retryDelete = false;
                showWriteAccessTutorial();
            } else {
                selectedPaths = new ArrayList<>();
                imageAdapter.notifyDataSetChanged();
                if (allImagePaths.size() == 0) {
                    finish();
                } else {
                    onBackPressed();
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Images_Gallery_Images.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            donutProgress = progressDialog.findViewById(R.id.donut_progress);
            titleText = progressDialog.findViewById(R.id.textViewTitle);
            subText = progressDialog.findViewById(R.id.textViewSubText);
            countText = progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // totalBytes is summed before any file moves. The dialog starts at zero bytes and file
            // 1.
            totalBytes = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalBytes += new File(selectedPaths.get(i)).length();
            }

            donutProgress.setMax(100);

            subText.setText("0/".concat(FileUtils.formatSize(totalBytes)));
            countText.setText("1/".concat(String.valueOf(selectedPaths.size())));
            donutProgress.setProgress(0.0F);

            progressDialog.show();

            // root is looked up only in mode 1 with a stored tree URI. It feeds the last fallback
            // in doInBackground.
            String treeUri = FileUtils.getStringPref(Activity_Images_Gallery_Images.this, AppConstants.extUriTreeKey, "");
            if (storageMode == 1 && !treeUri.equals("")) {
                root = FileUtils.findDocumentFile(folderPath, Activity_Images_Gallery_Images.this);
            }
        }
    }

    /**
     * Deletes the selected files behind a progress dialog. In mode 0 it uses a plain file delete.
     * Any other mode retries each failed delete through the folder's document tree. Successes
     * leave the media store here and the grid list in onPostExecute.
     */
    private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        DocumentFile documentFile;
        /**
         * Set in onPreExecute from FileUtils.isInSavedRoot, so it reflects folderPath when the
         * delete starts.
         */
        int mode = 0;
        ArrayList<String> deletedPaths = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {

            boolean deleted = false;

            for (int i = 0; i < selectedPaths.size(); i++) {
                String path = selectedPaths.get(i);
                String fileName = FileUtils.getFileName(path);
                if (mode == 0) {
                    deleted = new File(path).delete();
                } else {
                    deleted = new File(path).delete();

                    if (!deleted) {
                        // The tree is looked up again for each file that a plain delete could not
                        // remove. documentFile keeps the last lookup for onPostExecute, and it
                        // stays null in mode 0 or when no tree root is found.
                        documentFile = FileUtils.findDocumentFile(folderPath, Activity_Images_Gallery_Images.this);
                        if (documentFile != null) {
                            DocumentFile file = documentFile.findFile(fileName);
                            if (file != null) {
                                deleted = file.delete();
                            }
                        }
                    }
                }

                // The list is the grid's, so it changes in onPostExecute.
                if (deleted) {
                    //remove from media store
                    FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images.this, path);

                    deletedPaths.add(path);
                }
            }

            // Returns the last file's outcome, as the hide task does.
            return deleted;
        }

        protected void onPostExecute(Boolean result) {
            allImagePaths.removeAll(deletedPaths);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On success the selection is cleared and the screen leaves selection mode, or closes
            // when no image is left. On failure the selection stays and a toast appears. Tree
            // access is requested only when no tree root was found and no tree URI is stored, with
            // retryDelete true so that moveSelectedToSdCard only deletes.
            if (result) {
                selectedPaths.clear();
                imageAdapter.notifyDataSetChanged();
                if (allImagePaths.size() == 0) {
                    finish();
                } else {
                    onBackPressed();
                }
            } else {
                if (documentFile == null && FileUtils.getStringPref(Activity_Images_Gallery_Images.this, AppConstants.extUriTreeKey, "").equals("")) {
                    retryDelete = true;
                    showWriteAccessTutorial();
                }
                Toast.makeText(Activity_Images_Gallery_Images.this, "Unable to delete", Toast.LENGTH_SHORT).show();
            }
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Gallery_Images.this);
            progressDialog.setTitle("Deleting images");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();

            mode = FileUtils.isInSavedRoot(Activity_Images_Gallery_Images.this, folderPath);
        }
    }

    /**
     * Loads a banner into the layout's ad view, which is made visible only once an ad arrives.
     */
    private void loadBannerAd() {
        // Create an ad.
        adView = findViewById(R.id.adView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads an interstitial with the unit ID from the string resources and shows it as soon as it
     * loads. A failure is logged and leaves no ad held.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.adsInterstitialID),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        showInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Shows the held ad and clears the reference once it is on screen, so each loaded ad shows at
     * most once. The dismissal and show-failure callbacks have empty handlers.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {

                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }
    }
}
