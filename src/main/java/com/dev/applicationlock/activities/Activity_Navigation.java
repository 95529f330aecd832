/*
 * Routes each launch of the lock to the right setup or unlock screen, and always finishes itself
 * in onCreate. It first records the fingerprint availability flag. It then reads the saved
 * password, security question, unlock type and pattern, treating a null as empty. A missing
 * password opens PIN setup, and a missing question opens question setup. After that, a pattern
 * unlock opens pattern setup or confirmation, a PIN unlock opens the login screen, and any other
 * unlock type starts nothing. The DATA, APP_NAME and APP_PACKAGE_NAME extras are forwarded only to
 * the confirm-pattern and login screens.
 */
package com.dev.applicationlock.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.applicationlock.R;
import com.dev.applicationlock.patternlockactivities.Confirm_Pattern_Activity;
import com.dev.applicationlock.patternlockactivities.Set_Pattern_Activity;
import com.dev.applicationlock.utils.AppConstants;
import com.pro100svitlo.fingerprintAuthHelper.c_2;
import com.pro100svitlo.fingerprintAuthHelper.d_2;

public class Activity_Navigation extends AppCompatActivity {
    /**
     * Extras from the launching intent, empty by default, forwarded as they are to the unlock
     * screen.
     */
    String dataExtra = "";
    String appName = "";
    String appPackageName = "";

    private d_2 fingerprintHelper;

    /**
     * Both overridden callbacks have empty bodies, so nothing happens when the helper calls them.
     */
    c_2 fingerprintAuthCallback = new c_2() {
        @Override
        public void a(boolean success, int errorCode, CharSequence message) {

        }

        @Override
        public void b(boolean listening, long lockoutMillis) {

        }
    };

    // Stores whether fingerprint hardware is present and a fingerprint is enrolled
    private void checkFingerprintAuth() {
        // Both start false, so an exception anywhere in the try block stores "false".
        boolean fingerprintAvailable = false;
        boolean fingerPrintSet = false;

        try {
            d_2.a builder = new d_2.a(this, fingerprintAuthCallback);

            builder.i(90000);
            builder.g(MainActivity.class.getSimpleName());
            builder.h(true);

            fingerprintHelper = builder.a();

            fingerprintAvailable = fingerprintHelper.d();
            fingerPrintSet = fingerprintHelper.b();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag is stored as the string "true" or "false"; apply writes it in the background
        // without waiting.
        SharedPreferences.Editor editor = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE).edit();

        if (fingerprintAvailable && fingerPrintSet) {
            editor.putString(AppConstants.fingerprintSupportedKey, "true");
        } else {
            editor.putString(AppConstants.fingerprintSupportedKey, "false");
        }

        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString returns null for a missing key, which overwrites the empty default; the
            // null is forwarded as it is.
            dataExtra = bundle.getString("DATA");
            appName = bundle.getString("APP_NAME");
            appPackageName = bundle.getString("APP_PACKAGE_NAME");
        }

        checkFingerprintAuth();

        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);

        String password = sharedPreferences.getString(AppConstants.passwordKey, "");
        String securityQuestion = sharedPreferences.getString(AppConstants.questionKey, "");
        String unlockType = sharedPreferences.getString(AppConstants.unlockTypeKey, "pin");
        String savedPattern = sharedPreferences.getString(AppConstants.patternKey, "");

        // These checks keep the equals calls below from throwing on a stored null.
        if (password == null) {
            password = "";
        }
        if (securityQuestion == null) {
            securityQuestion = "";
        }
        if (unlockType == null) {
            unlockType = "";
        }
        if (savedPattern == null) {
            savedPattern = "";
        }

        Intent intent;

        // Order matters: password setup comes first, then the security question, and only then the
        // unlock screen.
        if (password.equals("")) {
            intent = new Intent(this, Activity_PIN_Setup.class);
            startActivity(intent);
        } else if (securityQuestion.equals("")) {
            intent = new Intent(this, Activity_Security_Question_Setup.class);
            startActivity(intent);
        } else if (unlockType.equals("pattern")) {
            // An empty saved pattern means none has been set yet, so pattern setup opens instead
            // of confirmation.
            if (savedPattern.equals("")) {
                intent = new Intent(this, Set_Pattern_Activity.class);
            } else {
                intent = new Intent(this, Confirm_Pattern_Activity.class);
                intent.putExtra("DATA", dataExtra);
                intent.putExtra("APP_NAME", appName);
                intent.putExtra("APP_PACKAGE_NAME", appPackageName);
            }
            startActivity(intent);
        } else if (unlockType.equals("pin")) {
            intent = new Intent(this, Activity_Login.class);
            intent.putExtra("DATA", dataExtra);
            intent.putExtra("APP_NAME", appName);
            intent.putExtra("APP_PACKAGE_NAME", appPackageName);
            startActivity(intent);
        }

        // Runs on every path, including an unknown unlock type that started no screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The helper stays null if building it threw, so the null check and catch keep
            // teardown from crashing.
            if (fingerprintHelper != null)
                fingerprintHelper.h();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // The same null check and catch as in onDestroy.
            if (fingerprintHelper != null)
                fingerprintHelper.m();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
