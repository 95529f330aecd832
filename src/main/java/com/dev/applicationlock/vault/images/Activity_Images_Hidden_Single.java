/*
 * Shows the hidden images of one vault folder in a full-screen pager, with restore, share and
 * delete actions for the image on screen. Each onResume reloads the folder's database rows into
 * two parallel lists, items and paths, builds a fresh ImagePagerAdapter on the paths and returns
 * to the saved position. The page listener keeps position, currentFile and the title in step with
 * the page under the finger. The restore and delete tasks capture the pager index on the UI
 * thread, do the file work in the background, then remove that index from both lists and refresh
 * the adapter, finishing the activity when the list is empty. Interstitial ads load only when the
 * network is up and the pro-purchase preference is empty.
 */
package com.dev.applicationlock.vault.images;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;
import com.dev.applicationlock.model.FileItem;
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

public class Activity_Images_Hidden_Single extends BaseActivity implements View.OnClickListener {
    private InterstitialAd interstitialAd;
    /**
     * Each flag is set once its action has requested an ad (restore sets shareAdShown); while
     * either is true, page swipes stop counting toward the swipe ad.
     */
    private boolean deleteAdShown = false, shareAdShown = false;
    AppLockDatabase dbHelper;
    /**
     * Counts page selections. The ad loads only when it equals exactly 4, and the counter keeps
     * rising after that, so swiping requests at most one ad per activity instance.
     */
    private int adCounter = 0;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    String folderName = "";
    TextView titleView;
    /**
     * imageItems and fileNames are parallel: index i in both refers to the same database row, so
     * every removal is applied to both at the same index.
     */
    ArrayList<FileItem> imageItems = new ArrayList<>();
    ArrayList<String> fileNames = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Index of the page on screen. It starts from the "POSITION" extra and is then updated by
     * onPageScrolled. shareCurrent reads it.
     */
    int position = 0;
    ImagePagerAdapter adapter;
    File currentFile;

    /**
     * Static so that ImagePagerAdapter's tap handler can reach this viewer's menu bars. They are
     * set in onCreate and cleared in onDestroy.
     */
    public static RelativeLayout menuLayoutTop = null;
    public static RelativeLayout menuLayout = null;

    /**
     * Replaces both lists with new ones rather than clearing them. Any adapter built earlier keeps
     * the old paths list, which is why onResume builds a new adapter after each call.
     */
    private void loadImages() {
        imageItems = new ArrayList<>();
        fileNames = new ArrayList<>();
        Cursor cursor = dbHelper.getHiddenFilesInFolder(this.folderName, AppConstants.imagesFolderName);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String hiddenPath = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                String oldPath = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                // The cursor's total row count, so every item in the folder carries the same count
                // string.
                String count = String.valueOf(cursor.getCount());
                imageItems.add(new FileItem(String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID"))), FileUtils.getFileName(hiddenPath), hiddenPath, count, oldPath));
                fileNames.add(hiddenPath);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Shows the ad as soon as it loads, without keeping it for later. A load failure is only
     * logged and leaves no ad stored.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                Activity_Images_Hidden_Single.this.interstitialAd = interstitialAd;

                showInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                Activity_Images_Hidden_Single.this.interstitialAd = null;
            }
        });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // The callback is attached after show(). Clearing the reference once the ad is on
            // screen stops the same ad from being shown a second time.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Activity_Images_Hidden_Single.this.interstitialAd = null;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The three bottom-bar layouts map to restore, share and delete, with delete going through
        // a confirmation dialog. Any other view id is ignored.
        switch (view.getId()) {
            case R.id.linearLayout1:
                restoreCurrent();
                return;
            case R.id.linearLayout2:
                shareCurrent();
                return;
            case R.id.linearLayout3:
                confirmDelete();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity_for_hidden);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.nophotos);
        builder.showImageForEmptyUri(R.drawable.nophotos);
        builder.showImageOnFail(R.drawable.nophotos);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.build();

        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // With no extras, position stays 0 and folderName keeps its empty default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            position = bundle.getInt("POSITION");
            folderName = bundle.getString("FOLDER_NAME");
        }
        dbHelper = new AppLockDatabase(this);

        menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ImageView menuMainPic = (ImageView) findViewById(R.id.imageView2);
        menuMainPic.setColorFilter(Color.parseColor("#FFFFFF"));

        ImageView menuMainPic2 = (ImageView) findViewById(R.id.ImageView01);
        menuMainPic2.setColorFilter(Color.parseColor("#FFFFFF"));

        ((ImageView) findViewById(R.id.imageView1)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.textView2);

        // Resets the ad state, so each new instance of the viewer gets its own one-time ads.
        shareAdShown = false;
        deleteAdShown = false;
        adCounter = 0;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            // This fires repeatedly during a drag, with position being the left-hand visible page,
            // so position, currentFile and the title follow the page under scroll and not only the
            // settled one. The title is the text after the last '/', e.g. "/vault/a/pic.jpg" gives
            // "pic.jpg".
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                currentFile = new File(imageItems.get(position).getPath());
                Activity_Images_Hidden_Single.this.position = position;
                titleView.setText(imageItems.get(position).getPath().substring(imageItems.get(Activity_Images_Hidden_Single.this.position).getPath().lastIndexOf("/") + 1));
            }

            public void onPageSelected(int position) {

                // Swipes count only until a restore or delete has requested an ad. At the fourth
                // counted selection, with the network up and no pro purchase stored, an ad is
                // loaded and shown.
                if (!shareAdShown && !deleteAdShown) {
                    adCounter++;
                    if (adCounter == 4 && FileUtils.isNetworkAvailable(Activity_Images_Hidden_Single.this) && FileUtils.getStringPref(Activity_Images_Hidden_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
                        loadInterstitialAd();
                    }
                }
            }
        });

        LinearLayout linearLayout1 = findViewById(R.id.linearLayout1);
        LinearLayout linearLayout2 = findViewById(R.id.linearLayout2);
        LinearLayout linearLayout3 = findViewById(R.id.linearLayout3);
        linearLayout1.setOnClickListener(this);
        linearLayout2.setOnClickListener(this);
        linearLayout3.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Drops the static references to this activity's views so the adapter's tap handler no
        // longer holds them after the activity is gone.
        menuLayoutTop = null;
        menuLayout = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the folder on every resume, so files changed while the viewer was in the
        // background are picked up. The size check keeps the title lookup from going out of range
        // when the list is shorter than the saved position or empty.
        loadImages();

        adapter = new ImagePagerAdapter(this, fileNames);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        titleView = (TextView) findViewById(R.id.textView2);
        if (imageItems.size() > position) {
            titleView.setText(imageItems.get(position).getPath().substring(imageItems.get(position).getPath().lastIndexOf("/") + 1));
        }
    }

    /**
     * Restores the current image to its original path, or a free name beside it, and removes it
     * from the table. index is captured in onPreExecute on the UI thread, before doInBackground
     * reads it.
     */
    private class DecryptImageTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        int index = 0;
        /**
         * Size of the hidden file, set in doInBackground. onProgressUpdate computes its percentage
         * as copiedBytes * 100 / totalBytes.
         */
        long totalBytes = 0;
        long copiedBytes = 0;
        /**
         * Time of the last progress update sent from the copy loops, used to throttle them.
         */
        long lastUpdateTime = 0;
        DonutProgress donutProgress;
        TextView fileCountView, subTextView, titleView;

        private DecryptImageTask() {
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Reads the item at the index that onPreExecute captured, not the live pager position,
            // which may change during the copy.
            String hiddenPath = imageItems.get(index).getPath();
            File fileHandle = new File(hiddenPath);
            totalBytes = fileHandle.length();
            String restorePath = FileUtils.getFreeFilePath(imageItems.get(index).getOldPath());
            File parentDir = new File(restorePath).getParentFile();
            // Creates missing parent folders of the restore target. The mkdirs result is only
            // logged; a failure shows up as a failed rename or copy below.
            if (parentDir != null && !parentDir.exists()) {
                Log.d("PARENT", String.valueOf(parentDir.mkdirs()));
            }
            String destFileName = FileUtils.getFileName(restorePath);
            // The three outcomes are handled differently. With 0, only a rename is tried. With 1,
            // a rename is tried first, with a stream copy as fallback. Any other value falls
            // through to return false, which leaves the image hidden.
            switch (FileUtils.isInSavedRoot(Activity_Images_Hidden_Single.this, restorePath)) {
                case 0:

                    // Case 0 publishes the whole size before the rename, so the dialog goes
                    // straight to 100%, e.g. 2048/2048 bytes.
                    copiedBytes = copiedBytes + new File(hiddenPath).length();
                    publishProgress("1", String.valueOf(totalBytes), String.valueOf(copiedBytes));

                    File newFile = new File(restorePath);
                    boolean renamed = new File(hiddenPath).renameTo(newFile);
                    if (renamed) {
                        FileUtils.scanMediaFile(Activity_Images_Hidden_Single.this, restorePath);
                        // The table row is removed only after the file is in place, so a failed
                        // restore leaves both the file and its row as they were.
                        dbHelper.deleteHiddenFile(hiddenPath);
                        return true;
                    }
                    break;
                case 1:

                    boolean restored = new File(hiddenPath).renameTo(new File(restorePath));
                    if (restored) {

                        copiedBytes = copiedBytes + new File(restorePath).length();
                        publishProgress("1", String.valueOf(totalBytes), String.valueOf(copiedBytes));
                    } else {
                        boolean copied = false;
                        // With no stored tree URI, the copy uses plain file streams. Otherwise the
                        // destination is created as a DocumentFile in the restore folder and
                        // written through the content resolver.
                        if (FileUtils.getStringPref(Activity_Images_Hidden_Single.this, AppConstants.extUriTreeKey, "").equals("")) {
                            try (InputStream inputStream = new FileInputStream(hiddenPath); OutputStream outputStream = new FileOutputStream(restorePath)) {
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    // A read of -1 marks the end of the input. The explicit closes
                                    // before break are followed by the try-with-resources close,
                                    // which is harmless because a second close on these streams
                                    // has no effect.
                                    if (read > 0) {
                                        outputStream.write(buffer, 0, read);

                                        copiedBytes = copiedBytes + read;

                                        long now = System.currentTimeMillis();

                                        // Progress is published at most once per
                                        // AppConstants.progressUpdateInterval milliseconds, so the UI
                                        // thread is not flooded.
                                        if (now - lastUpdateTime > AppConstants.progressUpdateInterval) {
                                            lastUpdateTime = now;
                                            publishProgress("1", String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                        }
                                    } else {
                                        inputStream.close();
                                        outputStream.close();
                                        copied = true;
                                        break;
                                    }
                                }
                            } catch (IOException e) {
                                // A failed copy removes the partial destination file, and copied
                                // stays false, so the hidden original is kept.
                                new File(restorePath).delete();
                                e.printStackTrace();
                            }
                        } else {
                            boolean safCopied = false;
                            // The parent directory is taken as everything before the last '/',
                            // e.g. "/storage/x/DCIM/a.jpg" gives "/storage/x/DCIM". The document
                            // is created there under destFileName with an empty MIME type.
                            DocumentFile documentFile = FileUtils.findDocumentFile(restorePath.substring(0, restorePath.lastIndexOf("/")), Activity_Images_Hidden_Single.this).createFile("", destFileName);
                            if (documentFile != null) {
                                try (InputStream inputStream2 = new FileInputStream(hiddenPath); OutputStream outputStream2 = getContentResolver().openOutputStream(documentFile.getUri())) {
                                    if (outputStream2 != null) {
                                        byte[] buffer2 = new byte[8192];
                                        while (true) {
                                            int read2 = inputStream2.read(buffer2);
                                            if (read2 > 0) {
                                                outputStream2.write(buffer2, 0, read2);

                                                copiedBytes = copiedBytes + read2;

                                                long now = System.currentTimeMillis();

                                                if (now - lastUpdateTime > AppConstants.progressUpdateInterval) {
                                                    lastUpdateTime = now;
                                                    publishProgress("1", String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                                }
                                            } else {
                                                inputStream2.close();
                                                outputStream2.close();
                                                safCopied = true;
                                                break;
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    // Removes the partly written document when the copy fails.
                                    documentFile.delete();
                                    e.printStackTrace();
                                }
                            }

                            copied = safCopied;
                        }
                        // The hidden original is deleted only after a complete copy, and the image
                        // counts as restored only if that delete succeeds as well.
                        if (copied && new File(hiddenPath).delete()) {
                            restored = true;
                        }
                    }
                    if (restored) {
                        FileUtils.scanMediaFile(Activity_Images_Hidden_Single.this, restorePath);
                        dbHelper.deleteHiddenFile(hiddenPath);
                        return true;
                    }
                    break;
                default:
                    break;
            }
            // Reached only when the image was not restored; onPostExecute then keeps it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A restored image leaves both lists at the same index, so they stay aligned; one that
            // stayed hidden keeps its page. The adapter answers POSITION_NONE, so every page is
            // rebuilt. An empty list closes the viewer.
            if (result) {
                imageItems.remove(index);
                fileNames.remove(index);
                adapter.notifyDataSetChanged();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (imageItems.size() == 0) {
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                int curr = Integer.parseInt(values[0]);

                String totalFileSize = FileUtils.formatSize(Long.parseLong(values[1]));
                String currentFileSize = FileUtils.formatSize(Long.parseLong(values[2]));
                long progress = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);

                donutProgress.setProgress(progress);

                subTextView.setText(currentFileSize + "/" + totalFileSize);
                // Always one file, so the counter reads "1/1".
                fileCountView.setText(curr + "/" + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Images_Hidden_Single.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);

            donutProgress = progressDialog.findViewById(R.id.donut_progress);
            titleView = progressDialog.findViewById(R.id.textViewTitle);
            titleView.setText(getString(R.string.decrypting));
            subTextView = progressDialog.findViewById(R.id.textViewSubText);
            fileCountView = progressDialog.findViewById(R.id.textViewNumberOfFiles);
            donutProgress.setMax(100);
            String totalFileSize = FileUtils.formatSize(totalBytes);

            subTextView.setText("0 KB/" + totalFileSize);
            fileCountView.setText(1 + "/" + 1);
            donutProgress.setProgress(0);
            progressDialog.show();
            // Captured here, on the UI thread and before doInBackground starts, so the background
            // step works on a fixed index.
            index = viewPager.getCurrentItem();
        }
    }

    /**
     * Deletes the hidden file on screen and removes its table row only if the file delete
     * succeeded. A failure keeps the lists and pages unchanged and shows a toast instead.
     */
    private class DeleteImageTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        int index = 0;

        private DeleteImageTask() {
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // fileNames and imageItems share indexes, so this path belongs to the item removed in
            // onPostExecute.
            String filePath = fileNames.get(index);
            boolean delete = new File(filePath).delete();
            if (delete) {
                dbHelper.deleteHiddenFile(filePath);
            }
            return delete;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {

                imageItems.remove(index);
                fileNames.remove(index);
                adapter.notifyDataSetChanged();

                if (imageItems.size() == 0) {
                    finish();
                }
            } else {
                Toast.makeText(Activity_Images_Hidden_Single.this, "Unable to delete image", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Hidden_Single.this);
            progressDialog.setTitle("Deleting image");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Index captured on the UI thread before the background delete starts.
            index = viewPager.getCurrentItem();
        }
    }

    public void confirmDelete() {
        // The ad is requested at most once per activity through deleteAdShown. The delete task
        // starts right away and does not wait for the ad. The negative button does nothing.
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Delete image")
                .setMessage("Are you sure you want to delete this image?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (FileUtils.isNetworkAvailable(Activity_Images_Hidden_Single.this) && FileUtils.getStringPref(Activity_Images_Hidden_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
                            if (!deleteAdShown) {
                                deleteAdShown = true;
                                loadInterstitialAd();
                            }
                        }
                        new DeleteImageTask().execute(new String[0]);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public void restoreCurrent() {
        // shareAdShown is this method's one-time ad guard. The decrypt task starts at once,
        // whether or not an ad loads.
        if (FileUtils.isNetworkAvailable(this) && FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals("")) {
            if (!shareAdShown) {
                shareAdShown = true;
                loadInterstitialAd();
            }
        }
        new DecryptImageTask().execute(new String[0]);
    }

    public void shareCurrent() {
        ArrayList<String> imagePaths = new ArrayList<>();
        // Uses the position field kept by onPageScrolled rather than asking the pager. The single
        // hidden path is wrapped in a list, the form shareImagePaths takes.
        imagePaths.add(fileNames.get(position));

        FileUtils.shareImagePaths(this, imagePaths);
    }

}
