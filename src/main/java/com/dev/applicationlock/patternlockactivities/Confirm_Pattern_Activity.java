/*
 * Shows the pattern lock screen and checks a drawn pattern against the stored SHA-1 string. On
 * success it either sets the lock service's unlocked flag or opens the security question setup or
 * main screen. Most setup runs inside isStealthModeEnabled, which also assigns the preferences
 * field; onResume and the navigation code read that field, so they depend on that setup having
 * run. When alerts are on, a wrong pattern starts a background capture from the front camera,
 * which the SurfaceHolder callbacks open and configure; the picture callback saves a hidden JPEG
 * and records it in AppLockDatabase. A fingerprint helper built in initFingerprint runs alongside,
 * and its listener can also open the next screen.
 */
package com.dev.applicationlock.patternlockactivities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.ServiceWindowChangeDetecting;
import com.dev.applicationlock.activities.Activity_Security_Question_Forget;
import com.dev.applicationlock.activities.Activity_Security_Question_Setup;
import com.dev.applicationlock.activities.MainActivity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pro100svitlo.fingerprintAuthHelper.c_2;
import com.pro100svitlo.fingerprintAuthHelper.d_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

public class Confirm_Pattern_Activity extends ConfirmPatternActivity implements SurfaceHolder.Callback {

    private SurfaceView previewSurface;
    private SurfaceHolder previewHolder;
    /**
     * Front camera opened in surfaceCreated and released in surfaceDestroyed; it stays null when
     * the device has no front camera or opening fails, and takePicture checks for that.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private d_2 fingerprintHelper;
    private Bitmap capturedBitmap;
    /**
     * Assigned in isStealthModeEnabled; openNextScreen and onResume read it without a null check,
     * so they must run after that setup.
     */
    SharedPreferences preferences;
    AppLockDatabase intruderLogger;
    /**
     * Name recorded with each alert; it is taken from the APP_NAME extra, and onPictureTaken
     * replaces a null or empty value with "Application Lock".
     */
    String appName = "";
    /**
     * Assigned only in surfaceChanged; takePicture passes whatever this holds at the moment of the
     * shot.
     */
    Camera.PictureCallback pictureCallback;

    /**
     * Listener passed to the fingerprint helper builder in initFingerprint; its callbacks either
     * unlock or update the base class's message text.
     */
    c_2 fingerprintListener = new c_2() {
        @Override
        public void a(boolean withFingerprint, int policy, CharSequence password) {
            // A true first argument goes straight to the same routing that a correct pattern uses.
            if (withFingerprint) {
                // Open Next Screen
                openNextScreen();
            } else {
                if (fingerprintHelper != null) {
                    // Any other code leaves the message unchanged; for 208 the supplied text
                    // itself is shown.
                    if (policy == -104 || policy == -102) {
                        mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
                    } else if (policy == 208) {
                        mMessageText.setText(password);
                    }
                }
            }
        }

        @Override
        public void b(boolean withFingerprint, long startLockout) {
            if (withFingerprint) {
                showFingerprintPrompt();
            } else {
                showNoMatchMessage();
            }
            // Checked after the branch above, so a positive lockout value replaces whichever
            // message was just set with the no-match text.
            if (startLockout > 0) {
                mMessageText.setText(getString(R.string.no_match));
            }
        }
    };

    /**
     * First step of the permission chain. On API 23+ the camera is requested (code 100) and, once
     * granted, storage (code 101); createAppDirectories runs only after both are granted. Below
     * API 23 permissions are granted at install time, so the folders are made straight away.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            } else {
                checkStoragePermission();
            }
        } else {
            createAppDirectories();
        }
    }

    private void checkStoragePermission() {

        // Only reached on API 23+ paths, which is why there is no branch for older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                createAppDirectories();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each grant moves the chain to its next step. A denial stops it with a toast and leaves
        // the folders uncreated, so later image saves fail and return null.
        switch (requestCode) {
            case 100:
                // An empty results array, which Android delivers when a request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                } else {
                    Toast.makeText(this, "CAMERA permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAppDirectories();
                } else {
                    Toast.makeText(this, "WRITE_EXTERNAL_STORAGE permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Builds a new bitmap through a rotation matrix with filtering on, so width and height swap
     * for 90 or 270 degrees: a 1280x720 frame rotated by 270 becomes 720x1280.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as JPEG at quality 60 into the alerts folder made by createAppDirectories.
     * It returns the absolute path, or null if the stream cannot be opened or written.
     */
    private String saveBitmap(Bitmap bitmap, String fileName) {
        String directoryPath = Environment.getExternalStorageDirectory() + "/"
                + AppConstants.appFolderName + "/" + AppConstants.alertsFolderName;
        File directory = new File(directoryPath);

        File file = new File(directory, fileName);
        // An older file with the same name is removed first, so the new picture replaces it.
        if (file.exists()) file.delete();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /* Creates the app's folders on external storage if they are missing */
    private void createAppDirectories() {
        // mkdir creates only one level, so each parent must exist before its children: the app
        // folder before the alerts and hidden folders, and the hidden folder before the nested
        // suffix folder.
        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName).exists())) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName).mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName).exists())) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName).mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName
                + "/" + AppConstants.alertsFolderName).exists())) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName
                    + "/" + AppConstants.alertsFolderName).mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName
                + "/" + AppConstants.hiddenFolderName).exists())) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName
                    + "/" + AppConstants.hiddenFolderName).mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName
                + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix).exists())) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName
                    + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix).mkdir();
        }

    }

    /**
     * Returns the index of the first camera that reports front facing, or -1 when none does;
     * surfaceCreated skips opening on -1.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Routing after a fingerprint match. A DATA extra of from_service only sets the service's
     * static unlocked flag. Any other or absent DATA opens the security question setup when no
     * question is stored, and MainActivity otherwise. The activity finishes whenever extras exist;
     * with no extras at all nothing happens.
     */
    private void openNextScreen() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String data = bundle.getString("DATA");
            appName = bundle.getString("APP_NAME");

            Intent intent;
            if (data != null) {
                if (data.equals("from_service")) {
                    ServiceWindowChangeDetecting.appUnlocked = true;
                } else {
                    if (preferences.getString(AppConstants.questionKey, "").equals("")) { // not set security question
                        intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Setup.class);
                    } else {
                        intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
                    }
                    startActivity(intent);
                }
            } else {
                if (preferences.getString(AppConstants.questionKey, "").equals("")) { // not set security question
                    intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Setup.class);
                } else {
                    intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
                }
                startActivity(intent);
            }
            finish();
        }

    }

    /**
     * Runs takePicture off the main thread, so the wrong-pattern callback returns at once.
     */
    private class CaptureTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            takePicture();

            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * The preview is restarted before each shot because a capture leaves it stopped. Any camera
     * error is printed and that capture is skipped.
     */
    private void takePicture() {
        try {
            if (camera != null) {
                camera.startPreview();
                camera.takePicture(null, null, pictureCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the security question screen with FROM_PATTERN set, the same as the forget button
     * built in isStealthModeEnabled.
     */
    @Override
    protected void onForgotPassword() {
        Intent intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Forget.class);
        intent.putExtra("FROM_PATTERN", "true");
        startActivity(intent);
    }

    @Override
    protected void onWrongPattern() {
        // A local variable shadows the field here; alerts count as on when the key was never
        // written.
        SharedPreferences preferences = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);
        String alertStatus = preferences.getString(AppConstants.alertOnOffKey, "true");
        if (alertStatus.equals("true")) {
            CaptureTask captureTask = new CaptureTask();
            captureTask.execute();
        }
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        SharedPreferences preferences = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);
        String savedPattern = preferences.getString(AppConstants.patternKey, null);
        if (TextUtils.equals(PatternUtils.patternToSha1String(pattern), savedPattern)) {

            // On a match this repeats the routing of openNextScreen, so the screen change starts
            // before the result is returned to the base class.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String data = bundle.getString("DATA");
                appName = bundle.getString("APP_NAME");

                Intent intent;
                if (data != null) {
                    if (data.equals("from_service")) {
                        ServiceWindowChangeDetecting.appUnlocked = true;
                    } else {
                        if (preferences.getString(AppConstants.questionKey, "").equals("")) { // not set security question
                            intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Setup.class);
                        } else {
                            intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
                        }
                        startActivity(intent);
                    }
                } else {
                    if (preferences.getString(AppConstants.questionKey, "").equals("")) { // not set security question
                        intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Setup.class);
                    } else {
                        intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
                    }
                    startActivity(intent);
                }
                finish();
            }
        }

        // The hash is computed again here from the same cells, so this gives the same answer as
        // the check above.
        return TextUtils.equals(PatternUtils.patternToSha1String(pattern), savedPattern);
    }

    @Override
    protected boolean isStealthModeEnabled() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mRightButton.setVisibility(View.GONE);

        Button forgetPatternButton = findViewById(R.id.pl_forget_password);
        forgetPatternButton.setVisibility(View.VISIBLE);
        forgetPatternButton.setText("FORGET PATTERN");
        forgetPatternButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Forget.class);
                intent.putExtra("FROM_PATTERN", "true");
                startActivity(intent);
            }
        });

        // Assigned before initFingerprint runs and before any callback that reads the field.
        preferences = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);

        if (getIntent().getExtras() != null) {
            appName = getIntent().getExtras().getString("APP_NAME");
        }

        checkCameraPermission();
        initFingerprint();    // Initialize Fingerprint

        intruderLogger = new AppLockDatabase(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the window extend beyond the screen's system areas.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String packageName = bundle.getString("APP_PACKAGE_NAME");
            // The icon lookup throws when the package is not installed; the exception is caught
            // and the default image stays.
            if (packageName != null && !packageName.equals("")) {
                ImageView appIcon = findViewById(R.id.imageView1);
                PackageManager packageManager = getPackageManager();
                try {
                    Drawable icon = packageManager.getApplicationIcon(packageName);
                    appIcon.setImageDrawable(icon);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The banner loads only with a network connection and only while the pro purchase
        // preference is still empty.
        if (FileUtils.isNetworkAvailable(this)) {
            // Check if Pro App is Purchased
            String proPurchaseStatus = FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "");
            if (proPurchaseStatus.equals("")) {
                loadAdBanner();
            }
        }

        String patternVisibility = preferences.getString(AppConstants.patternVisibilityKey,
                "visible");

        return !patternVisibility.equals("visible");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            cameraParameters = camera.getParameters();
            int currentHeight = 240;
            int currentWidth = 320;
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            int size = sizeList.size();
            for (int i = 0; i < size; i++) {
                if (sizeList.get(i).width > 1200 && sizeList.get(i).width < 1400) {
                    currentWidth = sizeList.get(i).width;
                    currentHeight = sizeList.get(i).height;
                }
            }
            if (currentWidth != 0 && currentHeight != 0)
                cameraParameters.setPreviewSize(currentWidth, currentHeight);

            camera.setParameters(cameraParameters);

            camera.startPreview();
            pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Frames wider than they are tall are turned by 270 degrees so the saved
                    // picture is portrait.
                    if (capturedBitmap.getHeight() < capturedBitmap.getWidth())
                        capturedBitmap = rotateBitmap(capturedBitmap, 270);

                    // The timestamp, which goes down to seconds, names both the file and the
                    // database row. The leading dot hides the file from normal listings, and two
                    // alerts in the same second write to one file.
                    String uniqueID = new SimpleDateFormat("dd-MM-yyyy_HHmmss", Locale.ENGLISH).format(new Date());
                    String imagePath = saveBitmap(capturedBitmap, "."+uniqueID);
                    // A failed save records no alert.
                    if (imagePath == null) return;

                    if (appName == null) appName = "Application Lock";
                    if (appName.equals("")) appName = "Application Lock";

                    intruderLogger.insertAlert(appName, uniqueID, imagePath);

                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (findFrontCameraId() != -1) {
                camera = Camera.open(findFrontCameraId());
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        super.onBackPressed();
    }

    private void showFingerprintPrompt() {
        mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
    }

    private void showNoMatchMessage() {
        mMessageText.setText(getString(R.string.no_match));
    }

    /**
     * Builds the fingerprint helper with the listener above; if building or querying it throws,
     * both flags stay false. The fingerprint prompt is shown only when both checks pass. Stored
     * preferences can then override it: a supported flag of "false" (the default) or a disabled
     * unlock setting calls m() on the helper and restores the pattern prompt.
     */
    private void initFingerprint() {
        boolean isFingerprintSupported = false;
        boolean isFingerprintRegistered = false;

        try {
            d_2.a builder = new d_2.a(this, fingerprintListener);
            builder.i(90000L);
            builder.g(MainActivity.class.getSimpleName());
            builder.h(true);
            fingerprintHelper = builder.a();

            isFingerprintRegistered = fingerprintHelper.d();
            isFingerprintSupported = fingerprintHelper.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isFingerprintRegistered || !isFingerprintSupported) {
            Log.d("TAG", "Fingerprint not supported");
        } else {
            mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
        }

        String supported = FileUtils.getStringPref(this, AppConstants.fingerprintSupportedKey, "false");
        String setting = FileUtils.getStringPref(this, AppConstants.fingerprintUnlockKey, "true");
        if (supported.equals("false") || setting.equals("false")) {
            try {
                if (fingerprintHelper != null) fingerprintHelper.m();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
        }
    }

    private void loadAdBanner() {

        // The view is shown before loading and again once an ad arrives.
        final AdView adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);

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

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (fingerprintHelper != null) fingerprintHelper.j(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (fingerprintHelper != null) fingerprintHelper.m();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (fingerprintHelper != null) fingerprintHelper.i(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the surface callbacks and the camera setup that follows are
        // registered from here.
        previewSurface = findViewById(R.id.surfaceView);
        previewHolder = previewSurface.getHolder();
        previewHolder.addCallback(this);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The helper call runs only when both stored flags are "true"; the defaults keep it off
        // until the supported flag is written as "true".
        String supported = preferences.getString(AppConstants.fingerprintSupportedKey, "false");
        String setting = preferences.getString(AppConstants.fingerprintUnlockKey, "true");
        if (fingerprintHelper != null && supported.equals("true") && setting.equals("true")) {
            fingerprintHelper.l();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (fingerprintHelper != null) fingerprintHelper.h();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
