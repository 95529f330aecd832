/*
 * Routes each launch to the next lock screen, based on what shared preferences already hold, and
 * records whether fingerprint unlock can be offered. onCreate copies three optional extras into
 * fields and then calls checkFingerprintAndSave. It then reads the password, question, unlock type
 * and pattern, starts one setup or unlock activity, and finishes. Only the pattern-confirm and
 * PIN-login screens receive the extras. The helper built during the check stays in a field so that
 * onStop and onDestroy can call into it.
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

public class Activity_Navigation_Hidden extends AppCompatActivity {

    /**
     * Stays null if building fails in checkFingerprintAndSave, which is why the lifecycle methods
     * null-check it.
     */
    private d_2 fingerprintHelper;
    /**
     * These start empty and are reset to empty when an extra is absent, so later putExtra calls
     * never forward null.
     */
    String pendingData = "";
    String pendingAppName = "";
    String pendingPackageName = "";


    /**
     * Stores "true" only when both d() and b() return true. If building or either call throws,
     * both flags stay false and "false" is stored, so the key is written on every call.
     */
    private void checkFingerprintAndSave() {
        boolean hasHardware = false;
        boolean hasEnrolledFingerprint = false;

        try {
            d_2.a builder = new d_2.a(this, fingerprintCallback);
            builder.i(90000L);
            builder.g(MainActivity.class.getSimpleName());
            builder.h(true);
            fingerprintHelper = builder.a();
            hasHardware = fingerprintHelper.d();
            hasEnrolledFingerprint = fingerprintHelper.b();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE).edit();

        if (hasHardware && hasEnrolledFingerprint) {
            editor.putString(AppConstants.fingerprintSupportedKey, "true");
        } else {
            editor.putString(AppConstants.fingerprintSupportedKey, "false");
        }

        editor.apply();
    }


    /**
     * Both callbacks are empty, so nothing reported through the helper changes this activity.
     */
    c_2 fingerprintCallback = new c_2() {
        @Override
        public void a(boolean success, int errorCode, CharSequence message) {
        }

        @Override
        public void b(boolean listening, long lockoutMillis) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_hidden);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            pendingData = extras.getString("DATA");
            pendingAppName = extras.getString("APP_NAME");
            pendingPackageName = extras.getString("APP_PACKAGE_NAME");

            if (pendingData == null) {
                pendingData = "";
            }

            if (pendingAppName == null) {
                pendingAppName = "";
            }

            if (pendingPackageName == null) {
                pendingPackageName = "";
            }

        }

        checkFingerprintAndSave();

        // Read Data
        SharedPreferences prefs = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);

        String password = prefs.getString(AppConstants.passwordKey, "");
        String question = prefs.getString(AppConstants.questionKey, "");
        // The unlock type defaults to "pin" when nothing is saved. A stored value that is neither
        // "pin" nor "pattern" starts no activity, but finish still runs.
        String unlockType = prefs.getString(AppConstants.unlockTypeKey, "pin");
        String patternString = prefs.getString(AppConstants.patternKey, "");

        if (password == null) password = "";
        if (question == null) question = "";
        if (unlockType == null) unlockType = "";
        if (patternString == null) patternString = "";

        Intent intent;

        // A missing PIN is checked first, then a missing question, so setup is finished step by
        // step before any unlock screen. Example: password "1234", empty question and unlockType
        // "pattern" goes to question setup.
        if (password.equals("")) {
            intent = new Intent(this, Activity_PIN_Setup.class);
            startActivity(intent);
        } else if (question.equals("")) {
            intent = new Intent(this, Activity_Security_Question_Setup.class);
            startActivity(intent);
        } else if (unlockType.equals("pattern")) {
            // If pattern mode is chosen but no pattern is saved, the setup screen opens without
            // the extras.
            if (patternString.equals("")) {
                intent = new Intent(this, Set_Pattern_Activity.class);
            } else {
                intent = new Intent(this, Confirm_Pattern_Activity.class);
                intent.putExtra("DATA", pendingData);
                intent.putExtra("APP_NAME", pendingAppName);
                intent.putExtra("APP_PACKAGE_NAME", pendingPackageName);
            }
            startActivity(intent);
        } else if (unlockType.equals("pin")) {
            intent = new Intent(this, Activity_Login.class);
            intent.putExtra("DATA", pendingData);
            intent.putExtra("APP_NAME", pendingAppName);
            intent.putExtra("APP_PACKAGE_NAME", pendingPackageName);
            startActivity(intent);
        }

        // This always runs, so this routing activity never remains on the back stack.
        finish();

    }

    /**
     * Here and in onStop the helper call is skipped when the helper is null, and any exception is
     * printed and swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (this.fingerprintHelper != null) {
                this.fingerprintHelper.h();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (this.fingerprintHelper != null) {
                this.fingerprintHelper.m();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
