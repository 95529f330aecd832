/*
 * Shows one folder's images full screen in a ViewPager and lets the user hide (move into hidden
 * storage), share or delete the current one. LoadImagesTask fills imagePaths from MediaStore and
 * builds the pager adapter on that list. MoveImagesTask and DeleteImageTask capture the pager's
 * current index on the UI thread, work in the background, then remove that entry and refresh the
 * adapter. When a move or delete on an SD card fails, showWriteAccessDialog asks for tree access
 * with request code 42; onActivityResult saves the tree and calls moveCurrentImage, which reads
 * retryDelete to decide between a full move and a delete only. For non-pro users with a network,
 * an interstitial ad is requested at most once for hiding, once for deleting, and once on the
 * fourth page selection.
 */
package com.dev.applicationlock.vault.images;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Activity_Images_Gallery_Images_Single extends BaseActivity implements OnClickListener {

    private TextView fileNameView;
    ImagePagerAdapter imageAdapter;

    SharedPreferences preferences;
    AppLockDatabase fileDatabase;

    /**
     * Holds the pager's data and is shared by every task. LoadImagesTask replaces the reference,
     * and the move and delete paths remove entries by index or value before calling
     * notifyDataSetChanged.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Set from the "POSITION" extra, used as the starting page, then updated on every scroll
     * callback; shareCurrentImage reads it instead of the pager's current item.
     */
    int position = 0;
    /**
     * Counts page selections until the fourth one, which may request an ad; it stops counting once
     * a move or delete ad has been requested.
     */
    private int pageChangeCount = 0;
    /**
     * Each flag limits ad requests for its action to one per onCreate, since onCreate resets both
     * to false.
     */
    private boolean moveAdShown = false, deleteAdShown = false;
    /**
     * Static references set in onCreate and cleared in onDestroy, so they are usable only while
     * this activity is alive.
     */
    public static RelativeLayout topLayout, menuLayout;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * folderPath selects which MediaStore rows are shown, and folderName is stored with each
     * hidden-file record.
     */
    String folderName = "", folderPath = "";
    File currentFile;
    private InterstitialAd interstitialAd;
    ViewPager viewPager;
    // Tells moveCurrentImage whether tree access was asked for after a failed delete, which it
    // then retries, or after a failed move.
    boolean retryDelete = false;

    /**
     * Used after tree access is granted. It returns true only when the current image's entry is
     * found, copied to the hidden path (unless a delete is retried) and then deleted. Any exception
     * is logged and yields false.
     */
    private boolean moveCurrentImage() {
        try {

            boolean isSuccess = false;
            // Reads the pager's current item at call time, not the index captured by the task that
            // failed.
            String file = imagePaths.get(viewPager.getCurrentItem());

            // The parent is the path before the last '/', so "/storage/card/DCIM/a.jpg" gives
            // "/storage/card/DCIM".
            DocumentFile parentDir = FileUtils.findDocumentFile(file.substring(0, file.lastIndexOf("/")), this);
            if (parentDir != null) {
                DocumentFile from = parentDir.findFile(FileUtils.getFileName(file));
                if (from != null) {
                    String newFile = FileUtils.getFileName(file);
                    // getFreeFilePath is given the saved external hidden directory plus the
                    // original name, and the path it returns is used as the copy target.
                    String newPath = FileUtils.getFreeFilePath(preferences.getString(AppConstants.extStoragePathKey, "") + "/" + newFile);
                    // For a move, the original is deleted only after it is copied in full to the
                    // path recorded below; a failed copy throws to the catch.
                    if (!retryDelete) {
                        // The copy runs through java.io streams in 1024-byte chunks, and only the
                        // delete goes through the DocumentFile.
                        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(newPath)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (IOException e) {
                            // A partial target file is removed before the exception is rethrown,
                            // so a failed copy leaves nothing behind.
                            new File(newPath).delete();
                            throw e;
                        }
                    }
                    isSuccess = from.delete();
                    if (isSuccess) {
                        FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images_Single.this, file);
                        // A retried delete has no copy, so only a real move records the original
                        // and new paths in the database.
                        if (!retryDelete) fileDatabase.insertHiddenFile(file, newPath, folderName, AppConstants.imagesFolderName);
                        // Removes by value, which takes out the first entry equal to the deleted
                        // path.
                        imagePaths.remove(file);
                        imageAdapter.notifyDataSetChanged();
                    }
                }

                // This check runs only when the parent was resolved, and it also runs when the
                // delete failed.
                if (imagePaths.size() == 0) {
                    Activity_Images_Gallery_Images_Single.this.finish();
                }
            }

            return isSuccess;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a plain ad request for the ad unit ID in resources. A loaded ad is shown at once, and
     * a failure is logged and clears the reference.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                showInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;
            }

        });
    }

    /**
     * Does nothing until an ad has loaded. The callback clears the reference once the ad has
     * shown, so a loaded ad is shown a single time.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * Asks for confirmation first. The delete task starts whether or not an ad was requested, and
     * the negative button only closes the dialog.
     */
    private void showDeleteDialog() {

        new AlertDialog.Builder(Activity_Images_Gallery_Images_Single.this)
                .setTitle("Delete image")
                .setMessage("Are you sure you want to delete this image?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A user counts as non-pro while the purchase preference is an empty
                        // string.
                        if (FileUtils.isNetworkAvailable(Activity_Images_Gallery_Images_Single.this) && FileUtils.getStringPref(Activity_Images_Gallery_Images_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
                            if (!deleteAdShown) {
                                deleteAdShown = true;
                                loadInterstitialAd();
                            }
                        }
                        new DeleteImageTask().execute();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Uses the same non-pro and network test as delete, with its own flag, and then starts the
     * move task whatever happened with the ad.
     */
    private void hideCurrentImage() {

        if (FileUtils.isNetworkAvailable(Activity_Images_Gallery_Images_Single.this) && FileUtils.getStringPref(Activity_Images_Gallery_Images_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
            if (!moveAdShown) {
                moveAdShown = true;
                loadInterstitialAd();
            }
        }
        new MoveImagesTask().execute();
    }

    private void shareCurrentImage() {

        ArrayList<String> filesToShare = new ArrayList<String>();
        filesToShare.add(imagePaths.get(position));
        FileUtils.shareImagePaths(this, filesToShare);
    }


    /**
     * Moves the single image at the pager's current item into hidden storage, with a progress
     * dialog.
     */
    private class MoveImagesTask extends AsyncTask<String, String, Boolean> {
        /**
         * Uses a custom non-cancelable dialog with a ring from 0 to 100 and a byte counter,
         * because the task moves exactly one file.
         */
        Dialog progressDialog;
        TextView titleView, subTextView, fileCountView;
        DonutProgress progressRing;
        /**
         * totalSize is the size of the single source file, bytesMoved adds up as it is copied, and
         * lastUpdate is the time of the last progress publish.
         */
        long totalSize = 0, bytesMoved = 0, lastUpdate = 0;
        /**
         * moveMode comes from isInSavedRoot for the file's directory, and index is captured in
         * onPreExecute.
         */
        int moveMode, index;
        DocumentFile sdDir = null;

        @Override
        protected Boolean doInBackground(String... params) {

            boolean isSuccess = false;
            String file = imagePaths.get(index);
            File f = new File(file);
            totalSize = f.length();
            String newFile = FileUtils.getFileName(file);
            String newPath = "";

            // Only modes 0 and 1 are handled; any other value skips both branches, so the task
            // returns false.
            moveMode = FileUtils.isInSavedRoot(Activity_Images_Gallery_Images_Single.this, file.substring(0, file.lastIndexOf("/")));

            String sdTreeUri = FileUtils.getStringPref(Activity_Images_Gallery_Images_Single.this, AppConstants.extUriTreeKey, "");
            // sdDir is looked up only for mode 1 once a tree URI has been saved, and it is used
            // later only when the java.io delete of a full copy fails.
            if (moveMode == 1 && !sdTreeUri.equals("")) {
                sdDir = FileUtils.findDocumentFile(file.substring(0, file.lastIndexOf("/")), Activity_Images_Gallery_Images_Single.this);
            }

            if (moveMode == 0) {

                // In mode 0 the ring is set to complete before the rename, since renameTo moves
                // the file in one step.
                bytesMoved += new File(file).length();
                publishProgress(new String[]{String.valueOf(1), String.valueOf(totalSize), String.valueOf(bytesMoved)});
                // The hidden target is the external storage root, then the app folder, the hidden
                // folder and the hidden suffix, and getFreeFilePath picks a name that is not taken
                // there.
                newPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix;
                newFile = FileUtils.getFreeFilePath(newPath + "/" + newFile);
                File sd = new File(file);
                isSuccess = sd.renameTo(new File(newFile));

            } else if (moveMode == 1) {

                // Mode 1 targets the hidden directory saved under extStoragePathKey rather than
                // the internal hidden folder.
                newFile = FileUtils.getFreeFilePath(preferences.getString(AppConstants.extStoragePathKey, "") + "/" + newFile);

                File sd = new File(file);
                isSuccess = sd.renameTo(new File(newFile));
                // Marks that a complete copy exists, which is the only case where the DocumentFile
                // delete below may run.
                boolean copied = false;

                if (isSuccess) {
                    bytesMoved += totalSize;
                    publishProgress(new String[]{String.valueOf(1), String.valueOf(totalSize), String.valueOf(bytesMoved)});

                } else {
                    // Rename failed: copy the file, then delete the original
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(newFile)) {

                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            bytesMoved += len;
                            long currentTime = System.currentTimeMillis();

                            // Progress is published only when more than
                            // AppConstants.progressUpdateInterval milliseconds have passed since the last
                            // update. lastUpdate starts at 0, so the first chunk always publishes.
                            if (currentTime - lastUpdate > AppConstants.progressUpdateInterval) {
                                lastUpdate = currentTime;
                                publishProgress(new String[]{String.valueOf(1), String.valueOf(totalSize), String.valueOf(bytesMoved)});
                            }
                        }
                        in.close();
                        out.close();
                        copied = true;
                        // If this plain delete fails, isSuccess stays false while copied is true,
                        // which sends the original to the sdDir delete.
                        isSuccess = new File(file).delete();
                    } catch (IOException e) {
                        new File(newFile).delete();
                        e.printStackTrace();
                    }
                }

                // The original goes through sdDir only when a full copy exists.
                if (!isSuccess && copied) {

                    if (sdDir != null) {

                        DocumentFile from = sdDir.findFile(FileUtils.getFileName(file));
                        if (from != null) {
                            isSuccess = from.delete();
                        }
                    }
                }
            }
            // Media store, database and list are updated only on success, so a failed move leaves
            // the image listed. The list is the pager's, so it changes in onPostExecute.
            if (isSuccess) {

                FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images_Single.this, file);
                fileDatabase.insertHiddenFile(file, newFile, folderName, AppConstants.imagesFolderName);
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A failed mode 1 move opens the tree-access prompt with retryDelete false, so
            // moveCurrentImage performs a full copy and delete after access is granted.
            if (moveMode == 1 && !result) {
                retryDelete = false;
                showWriteAccessDialog();
            }
            else
            {
                // Removes by the index captured before the task ran, so the entry removed is the
                // one that was moved.
                if (result) imagePaths.remove(index);
                imageAdapter.notifyDataSetChanged();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (imagePaths.size() == 0) {
                Activity_Images_Gallery_Images_Single.this.finish();
            }
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new Dialog(Activity_Images_Gallery_Images_Single.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            progressRing = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleView = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            subTextView = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            fileCountView = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            progressRing.setMax(100);
            // totalSize is still 0 here because doInBackground has not run yet; the first progress
            // update replaces this text.
            String currentSize = "0 KB/" + FileUtils.formatSize(totalSize);
            subTextView.setText(currentSize);
            fileCountView.setText("1/1");

            progressRing.setProgress(0);
            progressDialog.show();
            // Captured on the UI thread before doInBackground reads imagePaths at this index.
            index = viewPager.getCurrentItem();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            try {
                String bytesTotalString = FileUtils.formatSize(Long.parseLong(values[1]));
                String bytesMovedString = FileUtils.formatSize(Long.parseLong(values[2]));
                // The percentage uses integer division, so 512 of 2048 bytes gives 25; a zero
                // total makes the division throw, and the catch below logs it.
                long progress = ((Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]));

                progressRing.setProgress(progress);
                subTextView.setText(bytesMovedString.concat("/").concat(bytesTotalString));
                fileCountView.setText("1/1");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 42 is the request code that showWriteAccessDialog uses for the document-tree picker.
        if (resultCode == Activity.RESULT_OK && requestCode == 42) {

            boolean success = false;
            Uri treeUri = data.getData();
            if (treeUri != null) {

                // Keeps only the read and write grant bits from the result, which is what
                // takePersistableUriPermission accepts.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Persisting the grant keeps the tree URI usable after the app restarts, which
                    // the saved preference depends on.
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }

                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                if (pickedDir != null) {
                    // The tree URI is saved only when pickedDir.findFile("Android") returns non-null.
                    // Otherwise the toast below asks for the card's root directory.
                    if (pickedDir.findFile("Android") != null) {

                        SharedPreferences.Editor prefsEditor = preferences.edit();
                        prefsEditor.putString(AppConstants.extUriTreeKey, treeUri.toString());
                        prefsEditor.apply();

                        // success also depends on the move itself, so a valid tree whose move
                        // still fails shows the same "Invalid directory" toast.
                        success = moveCurrentImage();
                    }
                }
            }

            if (!success) {
                Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Deletes the image at the pager's current item behind a non-cancelable progress dialog, then
     * updates MediaStore and the list on the UI thread.
     */
    private class DeleteImageTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        int index = 0;

        @Override
        protected Boolean doInBackground(String... params) {

            boolean isSuccess = false;
            String file = imagePaths.get(index);
            String fileName = FileUtils.getFileName(file);

            // Mode 0 deletes with java.io. Any other mode deletes through the DocumentFile parent,
            // or with java.io when the parent cannot be resolved.
            if (FileUtils.isInSavedRoot(Activity_Images_Gallery_Images_Single.this, file.substring(0, file.lastIndexOf("/"))) == 0) {

                File f = new File(file);
                isSuccess = f.delete();

            } else {

                DocumentFile parentDir = FileUtils.findDocumentFile(file.substring(0, file.lastIndexOf("/")), Activity_Images_Gallery_Images_Single.this);

                if (parentDir != null) {

                    DocumentFile from = parentDir.findFile(fileName);
                    if (from != null) {
                        isSuccess = from.delete();
                    }
                } else {
                    File f = new File(file);
                    isSuccess = f.delete();
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {

                // The MediaStore entry is removed by path before the list entry is removed, while
                // index still points to it.
                FileUtils.removeFromMediaStore(Activity_Images_Gallery_Images_Single.this, imagePaths.get(index));
                imagePaths.remove(index);

                imageAdapter.notifyDataSetChanged();

                if (imagePaths.size() == 0) {
                    Activity_Images_Gallery_Images_Single.this.finish();
                }

            } else {
                // retryDelete is set before the prompt, so after access is granted
                // moveCurrentImage only deletes and makes no copy or database record.
                retryDelete = true;
                showWriteAccessDialog();
                Toast.makeText(Activity_Images_Gallery_Images_Single.this, "Unable to delete image", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Gallery_Images_Single.this);
            progressDialog.setTitle("Deleting image");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            index = viewPager.getCurrentItem();
        }
    }

    /**
     * The three bottom layouts map to delete, share and hide.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayout3:
                showDeleteDialog();
                break;

            case R.id.linearLayout2:
                shareCurrentImage();
                break;

            case R.id.linearLayout1:
                hideCurrentImage();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayImageOptions.Builder displayImagesOptionsBuilder = new DisplayImageOptions.Builder();
        displayImagesOptionsBuilder.showImageOnLoading(R.drawable.nophotos);
        displayImagesOptionsBuilder.showImageForEmptyUri(R.drawable.nophotos);
        displayImagesOptionsBuilder.showImageOnFail(R.drawable.nophotos);
        displayImagesOptionsBuilder.cacheInMemory(true);
        displayImagesOptionsBuilder.cacheOnDisk(true);
        displayImagesOptionsBuilder.considerExifParams(true);
        displayImagesOptionsBuilder.build();
        // The shared loader is initialised with a default configuration for this activity before
        // any page is shown.
        imageLoader.init(ImageLoaderConfiguration.createDefault(Activity_Images_Gallery_Images_Single.this));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, position stays 0 and both folder strings stay empty.
            position = bundle.getInt("POSITION");
            folderName = bundle.getString("FOLDER_NAME");
            folderPath = bundle.getString("FOLDER_PATH");
        }

        preferences = getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        fileDatabase = new AppLockDatabase(Activity_Images_Gallery_Images_Single.this);

        topLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.parseColor("#FFFFFF"));
        ((ImageView) findViewById(R.id.ImageView01)).setColorFilter(Color.parseColor("#FFFFFF"));
        ((ImageView) findViewById(R.id.imageView1)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity_Images_Gallery_Images_Single.this.finish();
            }
        });

        fileNameView = (TextView) findViewById(R.id.textView2);

        // Loading runs in the background, and the adapter is attached in onPostExecute, so the
        // list only drives pages after that.
        new LoadImagesTask().execute();
        moveAdShown = false;
        deleteAdShown = false;
        pageChangeCount = 0;


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
                // position, currentFile and the title follow pagePosition on every scroll callback.
                currentFile = new File(imagePaths.get(pagePosition));
                position = pagePosition;

                fileNameView.setText(imagePaths.get(position).substring(imagePaths.get(position).lastIndexOf("/") + 1));
            }

            @Override
            public void onPageSelected(int index) {
                // Page selections count only while no move or delete ad has been requested. The
                // equality test means only the fourth selection can request an ad.
                if (!moveAdShown && !deleteAdShown) {
                    pageChangeCount++;
                    if (pageChangeCount == 4 && FileUtils.isNetworkAvailable(Activity_Images_Gallery_Images_Single.this) && FileUtils.getStringPref(Activity_Images_Gallery_Images_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
                        loadInterstitialAd();
                    }
                }
            }
        });

        LinearLayout hideLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        LinearLayout trashLayout = (LinearLayout) findViewById(R.id.linearLayout3);

        hideLayout.setOnClickListener(Activity_Images_Gallery_Images_Single.this);
        shareLayout.setOnClickListener(Activity_Images_Gallery_Images_Single.this);
        trashLayout.setOnClickListener(Activity_Images_Gallery_Images_Single.this);
    }

    @Override
    public void onDestroy() {
        // Clears the static references so they do not keep this destroyed activity's views.
        topLayout = menuLayout = null;
        super.onDestroy();
    }


    /**
     * Queries every external image from MediaStore and keeps those directly inside folderPath,
     * then builds the pager adapter and opens the starting page.
     */
    private class LoadImagesTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        ContentResolver contentResolver;

        @Override
        protected String doInBackground(String... params) {

            // The list is replaced here, and the adapter is created with this new list in
            // onPostExecute.
            imagePaths = new ArrayList<String>();

            contentResolver = getContentResolver();
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED};
            // Rows come sorted newest-modified first, so the pager shows pages in that order.
            Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            if (imageCursor != null && imageCursor.moveToFirst()) {
                do {

                    String image = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    String imageDirName = image.substring(0, image.lastIndexOf("/"));
                    // Only an exact directory match counts, so for "/sdcard/DCIM" the file
                    // "/sdcard/DCIM/a.jpg" is kept and "/sdcard/DCIM/Camera/b.jpg" is not.
                    if (imageDirName.equals(folderPath)) {
                        imagePaths.add(image);
                    }

                } while (imageCursor.moveToNext());
            }
            if (imageCursor != null) {
                imageCursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            imageAdapter = new ImagePagerAdapter(Activity_Images_Gallery_Images_Single.this, imagePaths);
            viewPager.setAdapter(imageAdapter);
            // Opens the page given by the "POSITION" extra.
            viewPager.setCurrentItem(position);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty folder ends the activity right after loading.
            if (imagePaths.size() == 0) {
                Activity_Images_Gallery_Images_Single.this.finish();
            }

            // The title is set from the starting position, and any exception while reading it is
            // logged instead of ending the activity.
            try {
                if (imagePaths.size() >= position) {
                    fileNameView.setText(imagePaths.get(position).substring(imagePaths.get(position).lastIndexOf("/") + 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Gallery_Images_Single.this);
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Shows a full-screen tutorial dialog whose button opens the system document-tree picker.
     * onActivityResult then handles code 42 using the retryDelete value set just before this call.
     */
    public void showWriteAccessDialog() {

        final Dialog dialog = new Dialog(Activity_Images_Gallery_Images_Single.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        if (dialog.getWindow() != null) {

            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
        }

        ((LinearLayout) dialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Asks for read, write, persistable and prefix grants, so the chosen tree and
                // everything below it stay accessible.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                Activity_Images_Gallery_Images_Single.this.startActivityForResult(intent, 42);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


}
