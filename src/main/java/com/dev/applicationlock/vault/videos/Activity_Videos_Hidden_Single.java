/*
 * Shows the hidden videos of one vault folder in a swipeable pager and lets the user restore,
 * share or delete the one on screen. On each resume loadVideos rebuilds videoList and videoNames
 * from the AppLockDatabase rows of folderName, and a new VideoPagerAdapter is built over
 * videoNames, so both lists must stay index-aligned with the pager pages. The page listener keeps
 * position, currentFile and the title in step with scrolling, while the restore and delete tasks
 * read the current page themselves in onPreExecute. After a task succeeds it removes the same
 * index from both lists and refreshes the adapter, and it closes the activity once no video is
 * left. With a network and an empty purchase preference, an interstitial ad is loaded on the
 * fourth page switch or on the first restore or delete.
 */
package com.dev.applicationlock.vault.videos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class Activity_Videos_Hidden_Single extends BaseActivity implements View.OnClickListener {


    ViewPager viewPager;
    /**
     * Both lists are filled together by loadVideos, one entry per database row, so index i in each
     * refers to the same hidden video; the tasks remove entries from both at once to keep that
     * true.
     */
    ArrayList<FileItem> videoList = new ArrayList<>();
    ArrayList<String> videoNames = new ArrayList<>();

    VideoPagerAdapter adapter;
    /**
     * Page index: it comes from the POSITION extra, is updated by onPageScrolled, and is used by
     * onResume to return to the page and by shareVideo.
     */
    int position = 0;
    AppLockDatabase database;
    public static RelativeLayout topMenuLayout,menuLayout;


    /**
     * Holds a loaded ad until it is shown; it is set back to null once it has shown or has failed
     * to load, so showInterstitialAd never shows the same ad twice.
     */
    private InterstitialAd interstitialAd;
    File currentFile;

    TextView titleText;

    /**
     * Counts page selections; the ad check fires only when it equals exactly 4, so swiping can
     * request at most one ad per instance of the activity.
     */
    private int pageSwitchCount = 0;
    /**
     * Each flag turns true the first time its action asks for an ad, so restore and delete each
     * request at most one ad, and once either is true page switches stop counting.
     */
    private boolean decryptAdShown = false, deleteAdShown = false;


    /**
     * Replaces both lists with new ones rather than clearing them, then walks the cursor; a null
     * or empty cursor leaves both lists empty.
     */
    private void loadVideos() {
        videoList = new ArrayList<>();
        videoNames = new ArrayList<>();

        Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.videosFolderName);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID")));
                    String newName = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                    String originalName = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                    // getCount is the total number of rows, so every FileItem gets the same count,
                    // for example "3" for each of three videos.
                    String fileCount = String.valueOf(cursor.getCount());

                    // originalName is kept as the item's old path, which the restore task uses to
                    // pick the destination, and newName also goes into videoNames for the adapter
                    // and for sharing.
                    videoList.add(new FileItem(id, FileUtils.getFileName(newName), newName, fileCount, originalName));
                    videoNames.add(newName);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Requests an interstitial and shows it as soon as it loads, so the ad appears whenever
     * loading finishes rather than at a fixed step of the flow.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(Activity_Videos_Hidden_Single.this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // Stored in the activity field because showInterstitialAd reads the field, not the
                // callback parameter.
                Activity_Videos_Hidden_Single.this.interstitialAd = interstitialAd;

                showInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                // The callback has no member of this name, so this clears the activity's field and
                // a failed load leaves no ad to show.
                interstitialAd = null;
            }
        });
    }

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
                    // Clearing the field once the ad is on screen makes a later showInterstitialAd
                    // call do nothing until a new ad loads.
                    interstitialAd = null;

                }
            });
        }
    }


    @Override
    public void onClick(View view) {
        // Routes the three bottom menu items: the first restores the current video, the second
        // shares it and the third asks before deleting it.
        switch (view.getId()) {

            case R.id.linearLayout1:
                decryptVideo();
                break;

            case R.id.linearLayout2:
                shareVideo();
                break;

            case R.id.linearLayout3:
                confirmDelete();
                break;

            default:
                break;
        }
    }

    private ImageLoader imageLoader = ImageLoader.getInstance();
    String folderName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_viewer_activity_for_hidden);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // INITIALIZE DISPLAY OPTIONS
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.nophotos);
        builder.showImageForEmptyUri(R.drawable.nophotos);
        builder.showImageOnFail(R.drawable.nophotos);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.build();

        // ImageLoader is a process-wide singleton; init configures it with the default settings
        // for this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // FOLDER_NAME selects whose rows loadVideos queries and POSITION is the page to open;
        // without extras folderName stays empty and the pager starts at page 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            position = extras.getInt("POSITION");
        }


        // Created here because onResume, which follows onCreate, calls loadVideos and needs it.
        database = new AppLockDatabase(this);

        topMenuLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.parseColor("#FFFFFF"));
        ((ImageView) findViewById(R.id.ImageView01)).setColorFilter(Color.parseColor("#FFFFFF"));


        ((ImageView) findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });


        titleText = (TextView) findViewById(R.id.textView2);

        // Resetting the ad state means each new instance may again request the swipe ad and one ad
        // for each action.
        decryptAdShown = false;
        deleteAdShown = false;
        pageSwitchCount = 0;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires repeatedly while the pager moves and reports the leftmost
                // visible page, so position, currentFile and the title follow that page until the
                // scroll settles.
                currentFile = new File(videoList.get(pagePosition).getPath());
                position = pagePosition;

                // The title is the text after the last slash of the item path, e.g. /a/b/clip.mp4
                // gives clip.mp4; a path with no slash gives the whole string, since lastIndexOf
                // returns -1.
                titleText.setText(videoList.get(position).getPath().substring(videoList.get(position).getPath().lastIndexOf("/") + 1));
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes stop counting once a restore or delete has asked for an ad, so the two
                // kinds of ad requests do not stack.
                if (!decryptAdShown && !deleteAdShown) {
                    pageSwitchCount++;

                    if (pageSwitchCount == 4) {
                        if (FileUtils.isNetworkAvailable(Activity_Videos_Hidden_Single.this)) {
                            // Only an empty value under proAppPurchasedKey leads to an ad; any
                            // stored value skips it.
                            if (FileUtils.getStringPref(Activity_Videos_Hidden_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
                                loadInterstitialAd();
                            }
                        }
                    }
                }
            }
        });

        LinearLayout menuLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
        LinearLayout menuLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
        LinearLayout menuLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);

        menuLayout1.setOnClickListener(this);
        menuLayout2.setOnClickListener(this);
        menuLayout3.setOnClickListener(this);

    }

    @Override
    public void onDestroy() {
        // These static fields would otherwise keep the destroyed activity's views reachable, so
        // they are cleared before teardown.
        topMenuLayout = null;
        menuLayout = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the lists and the adapter on every resume picks up rows that changed while
        // the activity was in the background; setCurrentItem then returns to the saved position.
        loadVideos();

        adapter = new VideoPagerAdapter(Activity_Videos_Hidden_Single.this, videoNames);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        titleText = (TextView) findViewById(R.id.textView2);
        // Guards against a position past the end, e.g. a list of 2 items with position 3 after
        // deletions elsewhere or an out-of-range POSITION extra.
        if(videoList.size() > position){
            titleText.setText(videoList.get(position).getPath().substring(videoList.get(position).getPath().lastIndexOf("/") + 1));
        }
    }

    public void confirmDelete() {
        new androidx.appcompat.app.AlertDialog.Builder(Activity_Videos_Hidden_Single.this)
                .setTitle("Delete video")
                .setMessage("Are you sure you want to delete this video?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The ad is only requested here; loading is asynchronous, so it may appear
                        // while the deletion runs or after it finishes.
                        if (FileUtils.isNetworkAvailable(Activity_Videos_Hidden_Single.this)) {
                            if (FileUtils.getStringPref(Activity_Videos_Hidden_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
                                if (!deleteAdShown) {
                                    deleteAdShown = true;
                                    loadInterstitialAd();
                                }
                            }
                        }
                        // Runs only after the user taps DELETE; the negative button just closes
                        // the dialog.
                        new DeleteVideoTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    private class DeleteVideoTask extends AsyncTask<String, String, Boolean> {

        /**
         * Shadows the activity's position: the task works on the page that was current when it
         * started, captured in onPreExecute before doInBackground reads it.
         */
        int position = 0;
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            String hiddenPath = videoList.get(position).getPath();

            // The database row is removed only after the file itself is gone, so a failed delete
            // leaves both in place and the item stays listed.
            boolean isRemoved = new File(hiddenPath).delete();
            if (isRemoved) database.deleteHiddenFile(hiddenPath);

            return isRemoved;
        }


        @Override
        protected void onPostExecute(Boolean result) {

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            if (result) {
                videoList.remove(position);
                videoNames.remove(position);
                adapter.notifyDataSetChanged();

                // Once the last video is deleted the pager would be empty, so the activity closes.
                if (videoList.size() == 0) finish();

            } else Toast.makeText(Activity_Videos_Hidden_Single.this, "Unable to delete video", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Videos_Hidden_Single.this);
            progressDialog.setTitle("Deleting video");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();

            position = viewPager.getCurrentItem();
        }
    }

    public void decryptVideo() {
        if (FileUtils.isNetworkAvailable(Activity_Videos_Hidden_Single.this)) {
            if (FileUtils.getStringPref(Activity_Videos_Hidden_Single.this, AppConstants.proAppPurchasedKey, "").equals("")) {
                if (!decryptAdShown) {
                    decryptAdShown = true;
                    loadInterstitialAd();
                }
            }
        }

        // The restore starts straight away, whether or not an ad was requested.
        new DecryptVideoTask().execute();
    }

    private class DecryptVideoTask extends AsyncTask<String, String, Boolean> {


        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText, subText, numberText;
        /**
         * totalBytes is the hidden file's length and copiedBytes the running total passed to
         * onProgressUpdate; lastUpdateTime throttles those updates.
         */
        long totalBytes = 0, copiedBytes = 0;
        long lastUpdateTime = 0;
        int position = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isRenamed = false;

            // hiddenPath is the hidden copy and newPath is where the video is restored to.
            String hiddenPath = videoList.get(position).getPath(), newPath = FileUtils.getFreeFilePath(videoList.get(position).getOldPath());
            totalBytes = new File(hiddenPath).length();

            // Missing folders on the way to newPath are created first so that a rename or a copy
            // has a destination; the mkdirs result is only logged.
            File parentFile = new File(newPath).getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                Log.d("PARENT", String.valueOf(parentFile.mkdirs()));
            }

            String fileName = FileUtils.getFileName(newPath);
            // The result picks the strategy: 0 tries only a rename, 1 tries a rename and then
            // falls back to copying, and any other value leaves isRenamed false, so the task
            // reports failure and the item stays listed.
            int fileStorageType = FileUtils.isInSavedRoot(Activity_Videos_Hidden_Single.this, newPath);

            if (fileStorageType == 0) {
                // A rename moves the file in one step, so progress is published as complete up
                // front; there is no partial state to report.
                copiedBytes += new File(hiddenPath).length();
                publishProgress("1", String.valueOf(totalBytes), String.valueOf(copiedBytes));

                // If renameTo fails nothing else is tried in this branch and the video stays
                // hidden.
                isRenamed = new File(hiddenPath).renameTo(new File(newPath));
                if (isRenamed) {
                    FileUtils.scanMediaFile(Activity_Videos_Hidden_Single.this, newPath);
                    database.deleteHiddenFile(hiddenPath);
                }

            } else if (fileStorageType == 1) {

                // renameTo can fail, for instance across storage volumes, in which case the copy
                // below takes over.
                isRenamed = new File(hiddenPath).renameTo(new File(newPath));
                if (isRenamed) {
                    copiedBytes += totalBytes;
                    publishProgress(String.valueOf(1), String.valueOf(totalBytes), String.valueOf(copiedBytes));

                } else {
                    boolean isSuccess = false;
                    // With no tree URI saved under extUriTreeKey the copy uses plain file streams;
                    // otherwise it writes through a DocumentFile under that tree.
                    if (FileUtils.getStringPref(Activity_Videos_Hidden_Single.this, AppConstants.extUriTreeKey, "").equals("")) {

                        try (InputStream in = new FileInputStream(hiddenPath); OutputStream out = new FileOutputStream(newPath)) {

                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);

                                copiedBytes += read;
                                long currentTime = System.currentTimeMillis();
                                // Progress is published at most once per
                                // AppConstants.progressUpdateInterval milliseconds, so a large file does
                                // not flood the UI thread with updates. The first chunk always
                                // publishes because lastUpdateTime starts at 0.
                                if (currentTime - lastUpdateTime > AppConstants.progressUpdateInterval) {
                                    lastUpdateTime = currentTime;
                                    publishProgress(String.valueOf(1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                }
                            }
                            in.close();
                            out.close();
                            isSuccess = true;
                        } catch (IOException e) {
                            // A copy that throws leaves a partial file at newPath, so it is
                            // deleted and isSuccess stays false; the hidden file is untouched.
                            new File(newPath).delete();
                            e.printStackTrace();
                        }

                    } else {

                        // Copy through the storage access framework
                        DocumentFile parentDir = FileUtils.findDocumentFile(newPath.substring(0, newPath.lastIndexOf("/")), Activity_Videos_Hidden_Single.this);
                        // createFile gets an empty MIME type and the bare file name; a null result
                        // skips the copy and leaves isSuccess false.
                        DocumentFile document = parentDir.createFile("", fileName);
                        if (document != null) {
                            try (InputStream in = new FileInputStream(hiddenPath); OutputStream out = getContentResolver().openOutputStream(document.getUri())) {

                                // openOutputStream may return null, in which case nothing is
                                // written and isSuccess stays false.
                                if (out != null) {
                                    byte[] buffer = new byte[8192];
                                    int len;
                                    while ((len = in.read(buffer)) > 0) {
                                        out.write(buffer, 0, len);

                                        copiedBytes += len;
                                        long currentTime = System.currentTimeMillis();
                                        if (currentTime - lastUpdateTime > AppConstants.progressUpdateInterval) {
                                            lastUpdateTime = currentTime;
                                            publishProgress(String.valueOf(1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                        }
                                    }
                                    in.close();
                                    out.close();
                                    isSuccess = true;
                                }
                            } catch (IOException e) {
                                // The partly written document is removed on failure, and the
                                // hidden copy stays where it is.
                                document.delete();
                                e.printStackTrace();
                            }
                        }
                    }

                    // The hidden file is deleted only after a full copy, and the restore counts as
                    // done only if that delete works; if the delete fails, both copies remain and
                    // the item stays listed.
                    if (isSuccess) {
                        boolean isDeleted = new File(hiddenPath).delete();
                        if (isDeleted) {
                            isRenamed = true;
                        }
                    }
                }

                // Covers both ways this branch can succeed, a rename or a copy followed by a
                // delete: the restored file is scanned and its hidden row is dropped.
                if (isRenamed) {
                    FileUtils.scanMediaFile(Activity_Videos_Hidden_Single.this, newPath);
                    database.deleteHiddenFile(hiddenPath);
                }
            }

            return isRenamed;
        }


        @Override
        protected void onPostExecute(Boolean result) {

            // The page goes only when the video is back at its original path; a failed restore
            // leaves it listed, as it is still hidden.
            if (result) {
                videoList.remove(position);
                videoNames.remove(position);
                adapter.notifyDataSetChanged();
            }

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // Checked after every result; the list shrinks only on success, so this closes the
            // activity once the last video has been restored.
            if (videoList.size() == 0) {
                Activity_Videos_Hidden_Single.this.finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            try {
                String total = FileUtils.formatSize(Long.parseLong(values[1]));
                String value = FileUtils.formatSize(Long.parseLong(values[2]));
                // Integer percent, e.g. 5,000,000 of 20,000,000 bytes gives 500,000,000 /
                // 20,000,000 = 25; a total of 0 throws ArithmeticException, which the catch
                // absorbs, leaving the views as they were.
                long nProgress = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);

                donutProgress.setProgress(nProgress);
                String str_subText = value + "/" + total;
                subText.setText(str_subText);
                // Each task restores a single file, so the counter always reads 1/1.
                numberText.setText("1/1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void onPreExecute() {


            progressDialog = new Dialog(Activity_Videos_Hidden_Single.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);

            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(Activity_Videos_Hidden_Single.this.getString(R.string.decrypting));
            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            numberText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            donutProgress.setMax(100);

            final String tot = FileUtils.formatSize(totalBytes);
            String str_subText = ("0 KB").concat("/").concat(tot);

            subText.setText(str_subText);
            numberText.setText("1/1");
            donutProgress.setProgress(0);

            progressDialog.show();

            // Read on the UI thread before doInBackground runs, so the task restores the page that
            // was current when it started.
            position = viewPager.getCurrentItem();
        }
    }

    public void shareVideo() {
        ArrayList<String> videoPaths = new ArrayList<>();
        // Uses the index that onPageScrolled last set, so the shared entry follows the page on
        // screen; shareVideoPaths receives a one-item list.
        videoPaths.add(videoNames.get(position));
        FileUtils.shareVideoPaths(Activity_Videos_Hidden_Single.this, videoPaths);
    }
}
