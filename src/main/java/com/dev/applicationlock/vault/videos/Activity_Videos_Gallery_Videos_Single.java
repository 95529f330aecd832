/*
 * Shows the videos of one folder, read from MediaStore newest first, in a ViewPager opened at a
 * passed position, and lets the user hide, share or delete the video on screen. Hiding runs
 * MoveVideosTask, which renames or copies the file to a hidden destination and records it in
 * AppLockDatabase; deleting runs DeleteVideoTask. When a delete fails, or a move fails with
 * isInSavedRoot returning 1, a tutorial dialog asks for a document tree under request code 42.
 * onActivityResult then saves the pick and calls trashCurrentVideo, with retryDelete telling it
 * whether to only delete or to copy first. videoPaths is the list the pager adapter shows, so each
 * removal is followed by notifyDataSetChanged. Interstitial ads are requested on the fourth page
 * selection or on the first hide or delete, given a network and an empty pro-purchase preference.
 */
package com.dev.applicationlock.vault.videos;

import android.annotation.SuppressLint;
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

public class Activity_Videos_Gallery_Videos_Single extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares them; onCreate sets them from the layout and onDestroy sets
     * them back to null.
     */
    public static RelativeLayout menuLayoutTop;
    public static RelativeLayout menuLayout;
    AppLockDatabase dbHelper;
    SharedPreferences prefs;
    VideoPagerAdapter videoAdapter;
    ViewPager viewPager;
    File currentFile;
    private TextView fileNameView;
    private InterstitialAd interstitialAd;
    /**
     * Replaced by a fresh list in LoadVideosTask.doInBackground and then handed to
     * VideoPagerAdapter, so page index i shows videoPaths.get(i) and later removals here change
     * the pager once notifyDataSetChanged is called.
     */
    ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Starts as the intent's POSITION extra and then follows onPageScrolled; only
     * shareCurrentVideo and the file name label read it, while delete and move use
     * viewPager.getCurrentItem().
     */
    int currentPosition = 0;
    /**
     * Counts settled page selections while no button ad has been requested; an ad is requested
     * only when it reaches exactly 4.
     */
    private int pageChangeCount = 0;
    /**
     * Each flag turns true the first time its button requests an ad, so hide and delete each
     * request at most one ad per activity instance, and either flag stops page counting.
     */
    private boolean moveAdShown = false;
    private boolean deleteAdShown = false;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * folderName is stored with every hidden-file record; folderPath is the exact parent directory
     * a MediaStore video must have to be listed.
     */
    String folderName = "";
    String folderPath = "";
    // Tells trashCurrentVideo whether tree access was asked for after a failed delete, which it
    // then retries, or after a failed move.
    boolean retryDelete = false;

    /**
     * Acts on the page the ViewPager shows, not on currentPosition. Unless a delete is retried, the
     * video is copied to a destination under the saved external storage path. True is returned
     * only when sdFile.delete() then returned true. The path is then dropped from the MediaStore,
     * recorded as hidden at that destination (for a move), and removed from the list. Any exception, a failed copy among
     * them, is logged and the value reached so far is returned.
     */
    private boolean trashCurrentVideo() {
        boolean deleted = false;
        try {
            String origPath = videoPaths.get(viewPager.getCurrentItem());
            // The parent directory is everything before the last slash; when findDocumentFile
            // gives no document for it, nothing is touched, false is returned and the empty-list
            // check below is skipped.
            DocumentFile sdFolderDoc = FileUtils.findDocumentFile(origPath.substring(0, origPath.lastIndexOf("/")), this);

            if (sdFolderDoc != null) {
                DocumentFile sdFile = sdFolderDoc.findFile(FileUtils.getFileName(origPath));
                if (sdFile != null) {
                    String fileName = FileUtils.getFileName(origPath);
                    // With no saved external storage path, the destination is just "/" plus the
                    // hidden file name.
                    String extSDPath = FileUtils.getFreeFilePath(prefs.getString(AppConstants.extStoragePathKey, "") + "/" + fileName);
                    // For a move, the original is deleted only after a full copy at extSDPath; a
                    // failed copy throws to the catch and leaves it in place.
                    if (!retryDelete) {
                        // Copies in 1024-byte chunks until read returns -1, so a 2500-byte file
                        // goes as 1024, 1024 and 452 bytes. Both streams are closed by the
                        // try-with-resources before sdFile.delete() runs.
                        try (InputStream inStream = new FileInputStream(origPath); OutputStream outStream = new FileOutputStream(extSDPath)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, length);
                            }
                        } catch (IOException e) {
                            // Removing the partial copy before rethrowing leaves nothing at
                            // extSDPath when the copy fails part way.
                            new File(extSDPath).delete();
                            throw e;
                        }
                    }
                    if (sdFile.delete()) {
                        deleted = true;
                        FileUtils.removeFromMediaStore(this, origPath);

                        // A retried delete made no copy, so it records nothing in the database.
                        if (!retryDelete) dbHelper.insertHiddenFile(origPath, extSDPath, folderName, AppConstants.videosFolderName);

                        // Removes by value, the first entry equal to origPath, rather than by page
                        // index.
                        videoPaths.remove(origPath);
                        videoAdapter.notifyDataSetChanged();
                    }
                }

                // Closes the viewer once no video remains, so the pager is not left without pages.
                if (videoPaths.size() == 0)
                    finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Every call starts a new asynchronous request for the unit ID in R.string.adsInterstitialID,
     * so an ad may appear while a move or delete task is still running.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                this,
                getString(R.string.adsInterstitialID),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The loaded ad is shown at once instead of being kept for later.
                        interstitialAd = ad;
                        showInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.i("ADS_INTERSTITIAL", adError.getMessage());
                        // Code to be executed when an ad request fails.
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Does nothing unless an ad has loaded. The callback is set after show() and clears the
     * reference once the ad is on screen, so a later call finds no ad until another one loads.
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
                    // Code to be invoked when an ad fails to show.
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    interstitialAd = null;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Code 42 is the one showSdPermissionTutorial passes to startActivityForResult; a
        // cancelled picker does nothing here.
        if (resultCode == Activity.RESULT_OK && requestCode == 42) {
            boolean deleted = false;
            Uri treeUri = resultData.getData();
            if (treeUri != null) {
                // Keeps only the read and write grant bits of the returned flags, the ones
                // takePersistableUriPermission accepts; read, write and persistable bits, for
                // example, reduce to read and write.
                int takeFlags = resultData.getFlags();
                takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

                // Persisting the grant lets the saved tree URI keep working after restarts; the
                // call exists from API 19.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                // The tree URI is saved, and the current video retried, only when
                // sdRootDoc.findFile("Android") is non-null; any other pick leaves the saved tree
                // unchanged.
                DocumentFile sdRootDoc = DocumentFile.fromTreeUri(this, treeUri);
                if (sdRootDoc != null) {
                    if (sdRootDoc.findFile("Android") != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(AppConstants.extUriTreeKey, treeUri.toString());
                        editor.apply();
                        deleted = trashCurrentVideo();
                    }
                }
            }

            // The toast also shows when no URI came back, or when trashCurrentVideo ran but
            // returned false, since each of these leaves deleted false.
            if (!deleted) {
                Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // linearLayout1 hides, linearLayout2 shares and linearLayout3 asks to delete the current
        // video; other ids are ignored.
        switch (v.getId()) {
            case R.id.linearLayout1:
                hideCurrentVideo();
                break;

            case R.id.linearLayout2:
                shareCurrentVideo();
                break;

            case R.id.linearLayout3:
                showDeleteDialog();
                break;

        }
    }

    /**
     * Sets up the views, starts LoadVideosTask, then wires the page listener and buttons, all
     * before the list has arrived.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.nophotos);
        optionsBuilder.showImageForEmptyUri(R.drawable.nophotos);
        optionsBuilder.showImageOnFail(R.drawable.nophotos);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.build();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Without extras the viewer starts at index 0 with empty folder fields.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            currentPosition = extras.getInt("POSITION");
            folderName = extras.getString("FOLDER_NAME");
            folderPath = extras.getString("FOLDER_PATH");
        }

        dbHelper = new AppLockDatabase(this);
        prefs = getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);

        menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        ImageView viewTopBarImage = (ImageView) findViewById(R.id.imageView2);
        // Both top-bar icons are tinted white.
        viewTopBarImage.setColorFilter(Color.parseColor("#FFFFFF"));
        ImageView deleteTopBarImage = (ImageView) findViewById(R.id.ImageView01);
        deleteTopBarImage.setColorFilter(Color.parseColor("#FFFFFF"));
        ImageView backTopBarImage = (ImageView) findViewById(R.id.imageView1);

        backTopBarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fileNameView = (TextView) findViewById(R.id.textView2);

        // The list loads off the main thread; until its onPostExecute the pager has no adapter.
        new LoadVideosTask().execute();

        moveAdShown = false;
        deleteAdShown = false;
        pageChangeCount = 0;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs many times during a swipe with whatever index ViewPager reports, so
                // currentPosition and the shown name track the scroll, not only the settled page.
                currentFile = new File(videoPaths.get(position));
                currentPosition = position;
                fileNameView
                        .setText(videoPaths.get(currentPosition).substring(videoPaths.get(currentPosition).lastIndexOf("/") + 1));
            }

            @Override
            public void onPageSelected(int position) {
                // page changes are not counted once an ad was requested from a button
                if (moveAdShown || deleteAdShown)
                    return;

                pageChangeCount++;

                // Only the exact value 4 triggers a request, so paging gives at most one ad:
                // selections 1 to 3 do nothing, the fourth requests, and 5 onward never match.
                if (pageChangeCount == 4) {
                    if (FileUtils.isNetworkAvailable(Activity_Videos_Gallery_Videos_Single.this)) {
                        // An empty value under proAppPurchasedKey is what leads to an ad request;
                        // any stored value skips it.
                        String proPurchased = FileUtils.getStringPref(Activity_Videos_Gallery_Videos_Single.this, AppConstants.proAppPurchasedKey, "");
                        if (proPurchased.equals("")) {
                            loadInterstitialAd();
                        }
                    }
                }
            }
        });

        LinearLayout hideLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.linearLayout3);
        // The activity itself handles the three action buttons in onClick.
        hideLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Clearing the static views keeps them from holding this destroyed activity's layout.
        menuLayoutTop = null;
        menuLayout = null;
        super.onDestroy();
    }

    /**
     * Confirming starts DeleteVideoTask right after the optional ad request, without waiting for
     * the ad; cancelling only closes the dialog.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete video").setMessage("Are you sure you want to delete this video?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        if (FileUtils.isNetworkAvailable(Activity_Videos_Gallery_Videos_Single.this)) {
                            String proPurchased = FileUtils.getStringPref(Activity_Videos_Gallery_Videos_Single.this, AppConstants.proAppPurchasedKey, "");
                            if (proPurchased.equals("") && !deleteAdShown) {
                                deleteAdShown = true;
                                loadInterstitialAd();
                            }
                        }

                        new DeleteVideoTask().execute();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        }).show();
    }

    /**
     * The ad request, at most once per instance, and MoveVideosTask start together; the move does
     * not wait for the ad.
     */
    public void hideCurrentVideo() {
        if (FileUtils.isNetworkAvailable(this)) {
            String proPurchased = FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "");
            if (proPurchased.equals("") && !moveAdShown) {
                moveAdShown = true;
                loadInterstitialAd();
            }
        }

        new MoveVideosTask().execute();
    }

    /**
     * Shares a single path, the one at currentPosition, which onPageScrolled keeps in step with
     * the pager.
     */
    public void shareCurrentVideo() {
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(videoPaths.get(currentPosition));
        FileUtils.shareVideoPaths(this, filePaths);
    }

    /**
     * Shows a full-screen explanation whose button opens the system folder picker; the answer
     * arrives in onActivityResult with request code 42, and whether a delete or a move is retried
     * there depends on retryDelete, which each caller sets before calling this.
     */
    public void showSdPermissionTutorial() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // The size is changed only when the dialog has a window.
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            dialog.getWindow().setAttributes(lp);
        }

        LinearLayout openSDCardSettingsBtn = (LinearLayout) dialog.findViewById(R.id.button1);

        openSDCardSettingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker returns a document tree; the flags ask for read, write, persistable
                // and prefix grants so the whole tree can be kept across restarts.
                @SuppressLint("InlinedApi") Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                startActivityForResult(intent, 42);

                // Dismissed right away; the picker result comes back separately through
                // onActivityResult.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Deletes the video on the pager's current page off the main thread, then updates the list on
     * the main thread.
     */
    private class DeleteVideoTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        /**
         * Captured in onPreExecute on the main thread, so the background work and onPostExecute
         * act on the page shown when the task started even if the user swipes.
         */
        int currentIndex = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean deleted = false;
            String origPath = videoPaths.get(currentIndex);
            String fileName = FileUtils.getFileName(origPath);
            // A result of 0 from isInSavedRoot means a plain File.delete(); otherwise deletion
            // goes through the document tree, falling back to File.delete() when no document
            // folder is found. A found folder without the file gives false.
            if (FileUtils.isInSavedRoot(Activity_Videos_Gallery_Videos_Single.this, origPath.substring(0, origPath.lastIndexOf("/"))) == 0) {
                File origFile = new File(origPath);
                deleted = origFile.delete();
            } else {
                DocumentFile sdDir = FileUtils.findDocumentFile(origPath.substring(0, origPath.lastIndexOf("/")), Activity_Videos_Gallery_Videos_Single.this);
                if (sdDir != null) {
                    DocumentFile sdFile = sdDir.findFile(fileName);
                    if (sdFile != null) {
                        deleted = sdFile.delete();
                    }
                } else {
                    File origFile = new File(origPath);
                    deleted = origFile.delete();
                }
            }
            return deleted;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // The MediaStore entry is removed first, since it needs the path still held at
            // currentIndex before the list entry goes.
            if (result) {
                FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos_Single.this, videoPaths.get(currentIndex));
                videoPaths.remove(currentIndex);
                videoAdapter.notifyDataSetChanged();

                if (videoPaths.size() == 0)
                    finish();
            } else {
                // Setting retryDelete makes a later pick in onActivityResult only delete, with no
                // copy and no database record.
                retryDelete = true;
                showSdPermissionTutorial();
                Toast.makeText(Activity_Videos_Gallery_Videos_Single.this, "Unable to delete video", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos_Single.this);
            progressDialog.setTitle("Deleting video");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            currentIndex = viewPager.getCurrentItem();
        }
    }

    /**
     * Fills videoPaths from MediaStore in the background, then builds the adapter on the main
     * thread.
     */
    private class LoadVideosTask extends AsyncTask<String, String, String> {
        ContentResolver cr;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            videoPaths = new ArrayList<>();
            cr = getContentResolver();
            String[] projection = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE,
                    MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,};

            // Newest modification first, so page indexes, and the page
            // setCurrentItem(currentPosition) opens, follow that order.
            Cursor videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC");
            if ((videoCursor != null) && videoCursor.moveToFirst()) {
                do {
                    // Keeps only videos whose parent directory equals folderPath exactly, so
                    // subfolders are left out: with folderPath /storage/emulated/0/Movies,
                    // Movies/a.mp4 is kept and Movies/Trips/b.mp4, whose parent is Movies/Trips,
                    // is not.
                    String currentPath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    String folder = currentPath.substring(0, currentPath.lastIndexOf("/"));
                    if (folder.equals(folderPath)) {
                        videoPaths.add(currentPath);
                    }
                } while (videoCursor.moveToNext());
            }

            // The cursor is closed whether or not it held rows.
            if (videoCursor != null)
                videoCursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            videoAdapter = new VideoPagerAdapter(Activity_Videos_Gallery_Videos_Single.this, videoPaths);
            viewPager.setAdapter(videoAdapter);
            // Opens on the start page read from the intent.
            viewPager.setCurrentItem(currentPosition);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // No matching videos closes the viewer.
            if (videoPaths.size() == 0)
                finish();

            try {
                if (videoPaths.size() >= currentPosition) {
                    fileNameView.setText(videoPaths.get(currentPosition).substring(videoPaths.get(currentPosition).lastIndexOf("/") + 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos_Single.this);
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Hides the current video by renaming or copying it to a hidden destination, shows progress in
     * a custom donut dialog, records the move in the database and drops it from the list.
     */
    private class MoveVideosTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleView;
        TextView subTextView;
        TextView filesCountView;
        /**
         * Captured in onPreExecute, as in DeleteVideoTask, so later swipes do not change which
         * video moves.
         */
        int currentIndex;
        /**
         * Result of FileUtils.isInSavedRoot for the parent folder; only 0 and 1 have a branch, so
         * any other value leaves moved false.
         */
        int moveMode;
        /**
         * Bytes of the source and bytes written so far, sent as strings to onProgressUpdate;
         * lastUpdateTime throttles those updates.
         */
        long totalBytes = 0L;
        long copiedBytes = 0L;
        long lastUpdateTime = 0;
        /**
         * Resolved only in mode 1 with a saved tree URI; it is the fallback for deleting the
         * original through the document tree.
         */
        DocumentFile sdFolderDoc = null;

        @Override
        protected Boolean doInBackground(String... params) {
            String origPath = videoPaths.get(currentIndex);
            File origFile = new File(origPath);
            totalBytes = origFile.length();
            boolean moved = false;

            String fileName = FileUtils.getFileName(origPath);
            moveMode = FileUtils.isInSavedRoot(Activity_Videos_Gallery_Videos_Single.this, origPath.substring(0, origPath.lastIndexOf("/")));

            String treeUriString = FileUtils.getStringPref(Activity_Videos_Gallery_Videos_Single.this, AppConstants.extUriTreeKey, "");

            String destPath = "";

            if (moveMode == 1) {
                if (!treeUriString.equals("")) {
                    sdFolderDoc = FileUtils.findDocumentFile(origPath.substring(0, origPath.lastIndexOf("/")), Activity_Videos_Gallery_Videos_Single.this);
                }
            }

            // Mode 0 reports full progress before the rename, then renames into external storage /
            // appFolderName / hiddenFolderName / hiddenFileSuffix, keeping the file name. renameTo
            // reports failure by returning false rather than throwing, so a failed rename just
            // leaves moved false and the file in place.
            if (moveMode == 0) {
                copiedBytes = copiedBytes + new File(origPath).length();
                publishProgress(String.valueOf(1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                String sepString = "/";
                String hiddenDirPath = Environment.getExternalStorageDirectory() + sepString + AppConstants.appFolderName + sepString + AppConstants.hiddenFolderName + sepString + AppConstants.hiddenFileSuffix;
                destPath = FileUtils.getFreeFilePath(hiddenDirPath + sepString + fileName);
                File destFile = new File(destPath);
                File sourceFile = new File(origPath);
                moved = sourceFile.renameTo(destFile);

            } else if (moveMode == 1) {
                // Mode 1 first tries renameTo into the saved external storage path and falls back
                // to a byte copy only when it returns false.
                destPath = FileUtils.getFreeFilePath(prefs.getString(AppConstants.extStoragePathKey, "") + "/" + fileName);
                File destFile = new File(destPath);
                File sourceFile = new File(origPath);
                moved = sourceFile.renameTo(destFile);

                boolean copied = false;

                if (moved) {
                    copiedBytes = copiedBytes + totalBytes;
                    publishProgress(String.valueOf(1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                } else {
                    //move it manually
                    try (InputStream inStream = new FileInputStream(origPath); OutputStream outStream = new FileOutputStream(destPath)) {
                        // Same 1024-byte copy as in trashCurrentVideo, with copiedBytes growing by
                        // each chunk's length.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inStream.read(buffer)) > 0) {
                            outStream.write(buffer, 0, length);

                            // also update the progress
                            copiedBytes = copiedBytes + length;

                            long currentTime = System.currentTimeMillis();

                            // Progress is published only when more than AppConstants.progressUpdateInterval
                            // milliseconds have passed since the last update. lastUpdateTime
                            // starts at 0, so the first chunk always publishes.
                            if (currentTime - lastUpdateTime > AppConstants.progressUpdateInterval) {
                                lastUpdateTime = currentTime;
                                publishProgress(String.valueOf(1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                            }
                        }

                        inStream.close();
                        outStream.close();
                        copied = true;
                        // The copy is marked complete before the original is deleted, so a failed
                        // File.delete() still leads to the document-tree attempt below.
                        moved = new File(origPath).delete();
                    } catch (IOException e1) {
                        // A failed copy removes the partial destination and leaves copied false,
                        // so the original is kept.
                        new File(destPath).delete();
                        e1.printStackTrace();
                    }
                }

                // If the copy completed but the original could not be deleted and a document folder
                // was resolved, the result of sdFile.delete() decides the outcome. Without a full
                // copy the original stays.
                if (!moved && copied) {
                    // try through SAF method
                    if (sdFolderDoc != null) {
                        DocumentFile sdFile = sdFolderDoc.findFile(FileUtils.getFileName(origPath));
                        if (sdFile != null) {
                            moved = sdFile.delete();
                        }
                    }
                }
            }

            // The database entry and the list removal happen only on success, so a failed move
            // leaves the video on its page. The list is the pager's, so it changes in onPostExecute.
            if (moved) {
                FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos_Single.this, origPath);
                dbHelper.insertHiddenFile(origPath, destPath, folderName, AppConstants.videosFolderName);
            }

            return moved;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a mode 1 failure asks for tree access, with retryDelete false so the retry
            // copies before deleting; any other outcome refreshes the pager.
            if (moveMode == 1 && !result) {
                retryDelete = false;
                showSdPermissionTutorial();
            } else {
                // Removes by index, the page captured when the task started.
                if (result) videoPaths.remove(currentIndex);
                videoAdapter.notifyDataSetChanged();
            }

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Closes the viewer once the last video has been moved.
            if (videoPaths.size() == 0)
                finish();
        }

        @Override
        protected void onPreExecute() {

            // Builds the custom dialog before the background work starts, showing 0 KB and a file
            // count of 1/1.
            progressDialog = new Dialog(Activity_Videos_Gallery_Videos_Single.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleView = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            subTextView = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            filesCountView = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            donutProgress.setMax(100);
            String actualSize = FileUtils.formatSize(totalBytes);

            String subText = "0 KB/" + actualSize;
            subTextView.setText(subText);
            filesCountView.setText("1/1");

            donutProgress.setProgress(0.0F);
            progressDialog.show();
            // Read here on the main thread, before doInBackground uses it.
            currentIndex = viewPager.getCurrentItem();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                // The values are the file count, the total and the copied bytes, as passed to
                // publishProgress; only the last two are used.
                String actualSize = FileUtils.formatSize(Long.parseLong(values[1]));
                String copiedSize = FileUtils.formatSize(Long.parseLong(values[2]));
                // Multiplying before dividing keeps integer precision: 1024 of 2048 bytes gives
                // 100*1024/2048 = 50. A zero total throws ArithmeticException, which the catch
                // logs, leaving the dialog unchanged.
                long currentProgress = 100 * Long.parseLong(values[2]) / Long.parseLong(values[1]);
                donutProgress.setProgress(currentProgress);

                String subText = copiedSize.concat("/").concat(actualSize);
                subTextView.setText(subText);
                filesCountView.setText("1/1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
