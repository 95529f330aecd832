/*
 * Shows a PIN keypad that guards either this app or another app the lock service has intercepted,
 * and unlocks on a matching PIN or on a fingerprint result. Each digit handler appends its key's
 * current label to enteredPin and calls checkPin. On a match, checkPin either opens the next
 * screen or sets the service's appUnlocked flag; on a full-length mismatch it shakes and clears
 * the entry and may start TakePictureTask. That task fires the front camera opened in
 * surfaceCreated, the JPEG callback built in surfaceChanged decodes the photo into capturedBitmap,
 * and SavePhotoTask writes it under the alerts folder and records it through AppLockDatabase.
 * Storage and camera permissions are requested in a chain before the app folders are created, and
 * the fingerprint helper is started in onResume and stopped in onStop.
 */
package com.dev.applicationlock.activities;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.ServiceWindowChangeDetecting;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements SurfaceHolder.Callback so the preview surface drives the camera: surfaceCreated opens
 * it, surfaceChanged configures it and builds the photo callback, and surfaceDestroyed releases
 * it.
 */
public class Activity_Login extends AppCompatActivity implements SurfaceHolder.Callback {

    // Layouts
    private LinearLayout rowThree, rowSix, rowFour, rowFive, rowNine, rowSeven, rowEight, rowTwo, rowZero;
    // Key texts
    private TextView digitOneLetters, digitTwoLetters, digitThreeLetters, digitFourLetters, digitFiveLetters, digitSixLetters;
    private TextView digitSevenLetters, digitEightLetters, digitNineLetters, digitZeroLetters;
    // Keys
    private TextView digitOne, digitTwo, digitThree, digitFour, digitFive, digitSix;
    private TextView digitSeven, digitEight, digitNine, digitZero;
    private TextView pinDisplay, statusText, wrongPinText;
    private ImageView forgotMenuButton;
    private LinearLayout rowOne;
    private LinearLayout keypadLayout;
    /**
     * PIN read from preferences in onCreate and again in every onResume; an empty value sends the
     * user to PIN setup. Its length also decides when an entry counts as a complete wrong attempt.
     */
    private String storedPin = "";
    /**
     * Digits typed so far. It grows by one per key press, shrinks in BACK, and is reset to empty
     * 500 ms after a wrong attempt.
     */
    private String enteredPin = "";
    /**
     * Used only by savePhoto, to insert a record for each saved break-in photo.
     */
    private AppLockDatabase breakInAlerter;
    private SharedPreferences prefs;
    // Camera and Breakin alert
    private Camera camera;
    /**
     * Last photo decoded by the picture callback; SavePhotoTask copies this reference when it is
     * constructed.
     */
    private Bitmap capturedBitmap;
    /**
     * Assigned only in surfaceChanged; capturePhoto passes whatever it holds to takePicture.
     */
    private Camera.PictureCallback pictureCallback;
    /**
     * Set in onCreate when the launching intent's DATA extra is from_service; checkPin then sets
     * the service flag instead of opening another screen.
     */
    boolean fromService = false;
    /**
     * Name taken from the APP_NAME extra and stored with each break-in record; savePhoto replaces
     * a null or empty value with a fixed label.
     */
    private String appName = "";
    // Fingerprint
    private d_2 fingerprintHelper;
    /**
     * Handed to the fingerprint builder in setupFingerprint. A true success argument goes through
     * onAuthenticated and so takes the same unlock path as a typed PIN.
     */
    c_2 fingerprintCallback = new c_2() {
        @Override
        public void a(boolean success, int errorCode, CharSequence message) {
            if (success) {
                onAuthenticated();
            } else {
                // Failures only change the status text: codes -104 and -102 restore the plain PIN
                // prompt, 208 shows the supplied message, and any other code leaves the text as it
                // is. They never touch enteredPin or start a break-in photo.
                if (fingerprintHelper != null) {
                    // Error codes reported by the fingerprint helper
                    if (errorCode == -104 || errorCode == -102) {
                        statusText.setText(getString(R.string.strEnterPINToUnlock));
                    } else if (errorCode == 208) {
                        statusText.setText((message));
                    }
                }
            }
        }

        @Override
        public void b(boolean listening, long coolingDownMillis) {
            // The listening flag picks between the prompt and the no-match text; a positive
            // cooldown then overrides either with the no-match text.
            if (listening) {
                showFingerprintPrompt();
            } else {
                showNoMatch();
            }
            if (coolingDownMillis > 0) {
                statusText.setText(getString(R.string.no_match));
            }
        }
    };

    /**
     * Deletes the last typed digit, so 123 becomes 12; with nothing typed it does nothing.
     * checkPin is not called here.
     */
    public void BACK(View v) {
        if (enteredPin.length() > 0) {
            enteredPin = enteredPin.substring(0, (enteredPin.length() - 1));
            pinDisplay.setText(enteredPin);
        }
    }

    /**
     * Like every digit handler, it appends the key's displayed text rather than a fixed digit.
     * With a randomized keypad, this key therefore adds whatever digit randomizeKeypad put on it.
     */
    public void BEIGHT(View v) {
        String selectedValue = digitEight.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BFIVE(View v) {
        String selectedValue = digitFive.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BFOUR(View v) {
        String selectedValue = digitFour.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BNINE(View v) {
        String selectedValue = digitNine.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    /**
     * Example: with stored PIN 1234, pressing keys showing 1, 2 and 3 leaves enteredPin at 123 and
     * checkPin does nothing yet; the fourth press decides.
     */
    public void BONE(View v) {
        String selectedValue = digitOne.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BSEVEN(View v) {
        String selectedValue = digitSeven.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BSIX(View v) {
        String selectedValue = digitSix.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BTHREE(View v) {
        String selectedValue = digitThree.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BTWO(View v) {
        String selectedValue = digitTwo.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BZERO(View v) {
        String selectedValue = digitZero.getText().toString();
        enteredPin += (selectedValue);
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    // Go to the home screen on back
    @Override
    public void onBackPressed() {
        // Starts the launcher before the default back handling finishes this activity, so back
        // leads to the home screen rather than to the screen beneath this one.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_circle);
        // Initialize break-in alerter
        breakInAlerter = new AppLockDatabase(this);
        // Remove notification bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fonts
        final Typeface light = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");
        final Typeface thin = Typeface.createFromAsset(getAssets(), "fonts/roboto_thin.ttf");
        final Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/roboto_medium.ttf");

        // Layouts
        keypadLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        // PIN dots
        pinDisplay = (TextView) findViewById(R.id.textView1);
        wrongPinText = (TextView) findViewById(R.id.textView1WrongPIN);
        forgotMenuButton = (ImageView) findViewById(R.id.TextView01);
        ImageView appIcon = (ImageView) findViewById(R.id.imageView1);
        statusText = (TextView) findViewById(R.id.textView2);
        //Initialize preference
        prefs = this.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        storedPin = prefs.getString(AppConstants.passwordKey, "");
        // With no PIN saved, the user must create one first. finish() does not end onCreate, so
        // the remaining setup below still runs on this closing activity.
        if (storedPin.equals("")) {
            Intent PINSetupActivityIntent = new Intent(this, Activity_PIN_Setup.class);
            startActivity(PINSetupActivityIntent);
            finish();
        }
        // Forgot PIN button
        forgotMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(Activity_Login.this, forgotMenuButton, Gravity.END);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.menu_forgot_password, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the forgot-password item opens the security-question screen, but
                        // every item click is reported as handled.
                        if (item.getItemId() == R.id.action_forgot_password) {
                            Intent ForgetPasswordActivityIntent = new Intent(Activity_Login.this, Activity_Security_Question_Forget.class);
                            startActivity(ForgetPasswordActivityIntent);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });//closing the setOnClickListener method
        // Check if this activity was called by service
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the exact value from_service marks a service launch. A missing or different
            // value leaves fromService false, so a correct PIN opens this app's own screens.
            String value = extras.getString("DATA");
            if (value != null && value.equals("from_service")) {
                fromService = true;
            }
            // Get app name
            appName = extras.getString("APP_NAME");
            String appPackageName = extras.getString("APP_PACKAGE_NAME");
            // getApplicationIcon throws for a package that is not installed; the exception is
            // printed and the layout's own image stays.
            if (appPackageName != null && !appPackageName.equals("")) {
                // Show application icon
                try {
                    appIcon.setImageDrawable(getPackageManager().getApplicationIcon(appPackageName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Keys
        digitOne = (TextView) findViewById(R.id.Button01);
        digitTwo = (TextView) findViewById(R.id.Button02);
        digitThree = (TextView) findViewById(R.id.Button03);
        digitFour = (TextView) findViewById(R.id.Button04);
        digitFive = (TextView) findViewById(R.id.Button05);
        digitSix = (TextView) findViewById(R.id.Button06);
        digitSeven = (TextView) findViewById(R.id.Button07);
        digitEight = (TextView) findViewById(R.id.Button08);
        digitNine = (TextView) findViewById(R.id.Button09);
        digitZero = (TextView) findViewById(R.id.Button10);
        //Letters
        digitOneLetters = (TextView) findViewById(R.id.Button01A);
        digitTwoLetters = (TextView) findViewById(R.id.Button02A);
        digitThreeLetters = (TextView) findViewById(R.id.Button03A);
        digitFourLetters = (TextView) findViewById(R.id.Button04A);
        digitFiveLetters = (TextView) findViewById(R.id.Button05A);
        digitSixLetters = (TextView) findViewById(R.id.Button06A);
        digitSevenLetters = (TextView) findViewById(R.id.Button07A);
        digitEightLetters = (TextView) findViewById(R.id.Button08A);
        digitNineLetters = (TextView) findViewById(R.id.Button09A);
        digitZeroLetters = (TextView) findViewById(R.id.Button10A);
        //Clickable layouts
        rowOne = (LinearLayout) findViewById(R.id.layOne);
        rowTwo = (LinearLayout) findViewById(R.id.layTwo);
        rowThree = (LinearLayout) findViewById(R.id.layThree);
        rowFour = (LinearLayout) findViewById(R.id.layFour);
        rowFive = (LinearLayout) findViewById(R.id.layFive);
        rowSix = (LinearLayout) findViewById(R.id.laySix);
        rowSeven = (LinearLayout) findViewById(R.id.laySeven);
        rowEight = (LinearLayout) findViewById(R.id.layEight);
        rowNine = (LinearLayout) findViewById(R.id.layNine);
        rowZero = (LinearLayout) findViewById(R.id.layZero);
        // Set fonts
        digitOne.setTypeface(light);
        digitTwo.setTypeface(light);
        digitThree.setTypeface(light);
        digitFour.setTypeface(light);
        digitFive.setTypeface(light);
        digitSix.setTypeface(light);
        digitSeven.setTypeface(light);
        digitEight.setTypeface(light);
        digitNine.setTypeface(light);
        digitZero.setTypeface(light);
        // Letters
        digitOneLetters.setTypeface(thin);
        digitTwoLetters.setTypeface(thin);
        digitThreeLetters.setTypeface(thin);
        digitFourLetters.setTypeface(thin);
        digitFiveLetters.setTypeface(thin);
        digitSixLetters.setTypeface(thin);
        digitSevenLetters.setTypeface(thin);
        digitEightLetters.setTypeface(thin);
        digitNineLetters.setTypeface(thin);
        digitZeroLetters.setTypeface(thin);
        // Fingerprint status text
        statusText.setTypeface(medium);
        wrongPinText.setTypeface(medium);
        // Random keyboard
        if (prefs.getString(AppConstants.randomKeyboardKey, "false").equals("true")) {
            randomizeKeypad();
        }
        // Load wallpaper background
        loadWallpaperBackground();
        // Camera
        SurfaceView cameraSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        SurfaceHolder cameraHolder = cameraSurfaceView.getHolder();
        cameraHolder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is the setting older Camera preview surfaces require; newer
        // platforms ignore it.
        cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Request runtime permission for camera, storage
        requestStoragePermission();
        // Adjust keypad size on low density screens
        adjustKeypadSize();
        // Fingerprint
        setupFingerprint();
        // Banner ad
        if (FileUtils.isNetworkAvailable(this)
                && FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals("")) {
            {
                // Ads load only when a network is reachable and the pro-purchase preference is
                // still empty; any stored value there skips the banner.
                loadAdBanner();
            }
        }
    }

    /**
     * On screens at or below high density (240 dpi), the keypad container is fixed at 245 by 290
     * density-independent units, converted with the display scale. At scale 1.5 that is 367 by 435
     * pixels after truncation; denser screens keep the layout's own size.
     */
    private void adjustKeypadSize() {
        final float scale = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            // Set keypad container width
            ViewGroup.LayoutParams layoutParams = keypadLayout.getLayoutParams();
            layoutParams.width = (int) (245 * scale);
            layoutParams.height = (int) (290 * scale);
            keypadLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Puts the phone-style letter group under a key for the digit it now shows, so shuffled keys
     * keep matching labels. 1 gets blank spaces and 0 a plus sign, and any other text leaves the
     * field unchanged.
     */
    private void setKeyLetters(TextView textField, String digit) {
        if (digit.equals("1"))
            textField.setText("    ");
        if (digit.equals("2"))
            textField.setText("ABC");
        if (digit.equals("3"))
            textField.setText("DEF");
        if (digit.equals("4"))
            textField.setText("GHI");
        if (digit.equals("5"))
            textField.setText("JKL");
        if (digit.equals("6"))
            textField.setText("MNO");
        if (digit.equals("7"))
            textField.setText("PQRS");
        if (digit.equals("8"))
            textField.setText("TUV");
        if (digit.equals("9"))
            textField.setText("WXYZ");
        if (digit.equals("0"))
            textField.setText("+");
    }

    /**
     * Returns the index of the first camera reporting front facing, or -1 when none does. In that
     * case surfaceCreated opens no camera and no break-in photo can be taken.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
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

    // Authentication successful
    private void onAuthenticated() {
        // Copying the stored PIN into the entry makes checkPin take its match branch, so
        // fingerprint and PIN unlock share one path.
        enteredPin = storedPin;
        checkPin();
    }

    /**
     * Deals the ten digits to the ten keys without repeats. Each step picks a random index below
     * the remaining count, so the list shrinks from 10 to 1 and every digit lands on exactly one
     * key.
     */
    private void randomizeKeypad() {
        // Add numbers
        final List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            numbers.add("" + i);
        }
        // Shuffle keys
        String selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        // The list holds strings, so this is remove(Object) and deletes the drawn digit itself,
        // not the element at that index.
        numbers.remove(selectedNo);
        digitOne.setText(selectedNo);
        setKeyLetters(digitOneLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitTwo.setText(selectedNo);
        setKeyLetters(digitTwoLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitThree.setText(selectedNo);
        setKeyLetters(digitThreeLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitFour.setText(selectedNo);
        setKeyLetters(digitFourLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitFive.setText(selectedNo);
        setKeyLetters(digitFiveLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitSix.setText(selectedNo);
        setKeyLetters(digitSixLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitSeven.setText(selectedNo);
        setKeyLetters(digitSevenLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitEight.setText(selectedNo);
        setKeyLetters(digitEightLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitNine.setText(selectedNo);
        setKeyLetters(digitNineLetters, selectedNo);
        //
        selectedNo = numbers.get((int) (Math.random() * numbers.size()));
        numbers.remove(selectedNo);
        digitZero.setText(selectedNo);
        setKeyLetters(digitZeroLetters, selectedNo);
    }

    /**
     * Runs capturePhoto on a background thread so taking the picture does not hold up the keypad;
     * the returned string is not used.
     */
    private class TakePictureTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            capturePhoto();
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Writes one break-in photo through savePhoto off the main thread.
     */
    private class SavePhotoTask extends AsyncTask<String, Void, String> {
        // Taken on the UI thread when the task is made, so a later photo cannot replace it.
        private final Bitmap bitmap = capturedBitmap;

        @Override
        protected String doInBackground(String... params) {
            savePhoto(bitmap);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Restarts the preview before takePicture and passes only the JPEG callback. When camera is
     * null, as after surfaceDestroyed or with no front camera, nothing is taken. Errors are
     * printed, not reported.
     */
    private void capturePhoto() {
        try {
            if (camera != null) {
                camera.startPreview();
                camera.takePicture(null, null, pictureCallback);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the current system wallpaper behind the keypad. If reading it fails, the exception is
     * printed and the already-visible view keeps the layout's image.
     */
    private void loadWallpaperBackground() {
        try {
            ImageView backgroundView = (ImageView) findViewById(R.id.ImageViewBackground);
            backgroundView.setVisibility(View.VISIBLE);
            // Set current wallpaper as background
            WallpaperManager wm = WallpaperManager.getInstance(this);
            Drawable wd = wm.getDrawable();
            backgroundView.setImageDrawable(wd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void showFingerprintPrompt() {
        statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
    }

    private void showNoMatch() {
        statusText.setText(getString(R.string.no_match));
    }

    /**
     * Builds the fingerprint helper and shows the fingerprint prompt only when both d() and b()
     * return true; an exception leaves the flag false. Separately, the stored preferences can
     * override this: supported defaults to false and unlock to true. If either reads false, m() is
     * called on the helper and the plain PIN prompt is shown, so with neither preference stored
     * the PIN prompt wins.
     */
    private void setupFingerprint() {
        boolean fingerprintSupportedAndAdded = false;
        try {
            d_2.a builder = new d_2.a(this, fingerprintCallback);
            builder.i(90000);
            builder.g(MainActivity.class.getSimpleName());
            builder.h(true);
            fingerprintHelper = builder.a();
            boolean isHardwarePresent = fingerprintHelper.d();
            boolean hasEnrolledFingerprints = fingerprintHelper.b();
            fingerprintSupportedAndAdded = isHardwarePresent && hasEnrolledFingerprints;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fingerprintSupportedAndAdded) {
            statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
        } else {
            Log.d("TAG", "Fingerprint not supported");
        }
        String fingerprintSupported = FileUtils.getStringPref(this, AppConstants.fingerprintSupportedKey, "false");
        String fingerprintUnlock = FileUtils.getStringPref(this, AppConstants.fingerprintUnlockKey, "true");
        if (fingerprintSupported.equals("false") || fingerprintUnlock.equals("false")) {
            try {
                if (fingerprintHelper != null) {
                    fingerprintHelper.m();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            statusText.setText(getString(R.string.strEnterPINToUnlock));
        }
    }

    /**
     * The view is made visible only from onAdLoaded, so a failed request leaves it as the layout
     * sets it.
     */
    private void loadAdBanner() {
        final AdView adView = (AdView) findViewById(R.id.adView);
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

    private void shakePinDisplay() {
        Animation shake = AnimationUtils.loadAnimation(Activity_Login.this, R.anim.shake);
        pinDisplay.startAnimation(shake);
    }

    /**
     * Applies the same clickable state to all ten digit row layouts; checkPin uses it to block
     * input during the wrong-PIN delay.
     */
    private void setKeypadClickable(boolean setClickable) {
        rowOne.setClickable(setClickable);
        rowTwo.setClickable(setClickable);
        rowThree.setClickable(setClickable);
        rowFour.setClickable(setClickable);
        rowFive.setClickable(setClickable);
        rowSix.setClickable(setClickable);
        rowSeven.setClickable(setClickable);
        rowEight.setClickable(setClickable);
        rowNine.setClickable(setClickable);
        rowZero.setClickable(setClickable);
        rowOne.setClickable(setClickable);
    }

    private void checkPin() {
        wrongPinText.setVisibility(View.GONE);
        // A match counts only when the whole entry equals the stored PIN, e.g. stored 1234 and
        // entered 1234.
        if (enteredPin.equals(storedPin)) {
            // The keys are re-enabled and the dots hidden, and wrongPinText is reused to show the
            // loading text while the next screen opens.
            setKeypadClickable(true);
            pinDisplay.setVisibility(View.INVISIBLE);
            wrongPinText.setVisibility(View.VISIBLE);
            wrongPinText.setText(getString(R.string.loading));
            // From the app's own launcher, the security-question setup opens first when no
            // question is stored, otherwise the main screen. From the service, only the static
            // unlock flag is set, and finishing reveals the guarded app.
            if (!fromService) {
                String question = prefs.getString(AppConstants.questionKey, "");
                Intent newProgramIntent;
                if (question.equals(""))
                    newProgramIntent = new Intent(this, Activity_Security_Question_Setup.class);
                else
                    newProgramIntent = new Intent(this, MainActivity.class);
                startActivity(newProgramIntent);
            } else
                ServiceWindowChangeDetecting.appUnlocked = true;
            finish();
        } else if (enteredPin.length() == storedPin.length()) {
            shakePinDisplay();
            setKeypadClickable(false);
            // Clearing waits 500 ms so the shake can play with the wrong digits still shown; the
            // rows stay unclickable for that time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        enteredPin = "";
                        pinDisplay.setText("");
                        wrongPinText.setVisibility(View.VISIBLE);
                        setKeypadClickable(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }, 500);
            // Break-in photos are on unless the preference holds something other than true; each
            // wrong attempt starts its own TakePictureTask.
            String alertOnOff = prefs.getString(AppConstants.alertOnOffKey, "true");
            if (alertOnOff.equals("true")) {
                TakePictureTask takePictureTask = new TakePictureTask();
                takePictureTask.execute();
            }
        }
    }

    /**
     * Request code 100 ties this to the camera branch of onRequestPermissionsResult. Below Android
     * 6.0, permissions are granted at install time and nothing is asked.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
        }
    }

    /**
     * Storage is asked first. If it is missing, this returns after the request, and the 101 result
     * handler continues by asking for the camera and creating the folders. If it is granted, the
     * camera is asked now and the folders are made; below Android 6.0 the method goes straight to
     * the folders.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            } else {
                requestCameraPermission();
            }
        }
        createAppFolders();
    }

    /**
     * mkdir creates one level only, so the app folder must exist before the alerts and hidden
     * folders, and the hidden folder before the one named by hiddenFileSuffix. A failed mkdir is
     * ignored.
     */
    private void createAppFolders() {
        File AppSDCardFolder = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName);
        if (!AppSDCardFolder.exists()) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName).mkdir();
        }
        File DocSDCardFolder = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName);
        if (!DocSDCardFolder.exists()) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName).mkdir();
        }
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.alertsFolderName);
        if (!folder.exists()) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.alertsFolderName).mkdir();
        }
        // Hidden file folder
        File hiddenFolder = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName);
        if (!hiddenFolder.exists()) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName).mkdir();
        }
        File picsFolder = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix);
        if (!picsFolder.exists()) {
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix).mkdir();
        }
    }

    /**
     * Returns a new bitmap turned by angle degrees with filtering on; the source bitmap itself is
     * not modified.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Landscape frames are turned by 270 degrees into portrait, e.g. 1280 by 720 becomes 720 by
     * 1280. The file name is a leading dot plus the dd-MM-yyyy_HHmmss timestamp, and the same
     * timestamp text goes into the alert record.
     */
    private void savePhoto(Bitmap capturedBitmap) {
        if (capturedBitmap.getHeight() < capturedBitmap.getWidth())
            capturedBitmap = rotateBitmap(capturedBitmap, 270);
        SimpleDateFormat mPictureDate = new SimpleDateFormat("dd-MM-yyyy_HHmmss", Locale.ENGLISH);
        String now = mPictureDate.format(new Date());
        String path = saveBitmapToFile(capturedBitmap, "." + now);
        // When the file could not be written, no alert row is added for it.
        if (path == null) return;

        if (appName == null) appName = "Application Lock";
        if (appName.equals("")) appName = "Application Lock";
        breakInAlerter.insertAlert(appName, now, path);
    }

    /**
     * Overwrites any file of the same name in the alerts folder with a JPEG at quality 60 and
     * returns its absolute path, or null on any failure. The try-with-resources closes the stream
     * on both paths.
     */
    private String saveBitmapToFile(Bitmap bitmap, String filename) {
        File sdCard = new File(Environment.getExternalStorageDirectory() + "/"
                + AppConstants.appFolderName
                + "/" + AppConstants.alertsFolderName);
        final File file = new File(sdCard, filename);
        if (file.exists())
            file.delete();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    // Request runtime permission results
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The camera result only logs or shows a toast; nothing else waits on it.
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PERMISSION", "GRANTED");
                } else {
                    Toast.makeText(this, "CAMERA permission is necessary for Break-in Alerts",
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
            // A storage grant continues the chain begun in requestStoragePermission; a refusal
            // leaves the camera unasked and the folders uncreated.
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    createAppFolders();
                } else {
                    Toast.makeText(this, "WRITE_EXTERNAL_STORAGE permission is necessary for Break-in Alerts",
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored bundle goes to the helper's i(), just as onSaveInstanceState hands the
        // outgoing one to j().
        if (fingerprintHelper != null) fingerprintHelper.i(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded each time the screen returns, so a PIN changed on another screen in the
        // meantime is the one checked.
        storedPin = prefs.getString(AppConstants.passwordKey, "");
        String fingerprintSupported = prefs.getString(AppConstants.fingerprintSupportedKey, "false");
        String fingerprintUnlock = prefs.getString(AppConstants.fingerprintUnlockKey, "true");
        // The helper's l() is called only when both preferences read exactly true, while onStop
        // calls m() on every stop.
        if (fingerprintHelper != null && fingerprintSupported.equals("true") && fingerprintUnlock.equals("true")) {
            fingerprintHelper.l();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fingerprintHelper != null) fingerprintHelper.j(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (fingerprintHelper != null) {
                fingerprintHelper.h();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (fingerprintHelper != null) {
                fingerprintHelper.m();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // Prefers the last supported preview size whose width lies strictly between 1200 and
            // 1400, e.g. 1280 by 720, and falls back to 320 by 240 when none does. If no camera
            // was opened, camera is null, the exception is caught below and pictureCallback stays
            // unset.
            Camera.Parameters parameters = camera.getParameters();
            int preferredHeight = 240;
            int preferredWidth = 320;
            List<Camera.Size> cameraSizes = camera.getParameters().getSupportedPreviewSizes();
            for (int i = 0; i < cameraSizes.size(); i++) {
                if (cameraSizes.get(i).width > 1200 && cameraSizes.get(i).width < 1400) {
                    preferredHeight = cameraSizes.get(i).height;
                    preferredWidth = cameraSizes.get(i).width;
                }
            }
            if (preferredWidth != 0 && preferredHeight != 0)
                parameters.setPreviewSize(preferredWidth, preferredHeight);
            this.camera.setParameters(parameters);
            this.camera.startPreview();
            // Decodes the JPEG bytes into capturedBitmap and starts a new SavePhotoTask, which
            // takes its own reference at construction so the next photo cannot replace it
            // mid-save.
            this.pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera takenBy) {
                    capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    SavePhotoTask savePhotoTask = new SavePhotoTask();
                    savePhotoTask.execute();
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            int cameraId = findFrontCameraId();
            if (cameraId != -1) {
                // Opens the front camera and binds its preview to the surface; without a front
                // camera, camera stays null and capturePhoto does nothing.
                camera = Camera.open(cameraId);
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            // An IOException from setPreviewDisplay releases the just-opened camera and clears the
            // field, so the device is not left held.
            camera.release();
            camera = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping, releasing and nulling here means later capturePhoto calls see null and skip
        // the camera instead of using a released one.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
