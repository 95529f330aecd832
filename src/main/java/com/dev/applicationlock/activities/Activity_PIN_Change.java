/*
 * Lets the user replace the stored PIN, using the PIN setup layout under the stored theme and
 * accent colour. onCreate applies the theme, reads the FROM_PASSCODE_RESET flag, wires the two
 * entry fields and tints the submit button. The click handler checks the entries and writes the
 * new PIN through FileUtils. After saving, the flag decides between going to login with the task
 * cleared and simply returning to the caller. The action bar's up arrow closes the screen without
 * saving.
 */
package com.dev.applicationlock.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;

public class Activity_PIN_Change extends BaseActivity {

    private EditText pinField;
    private EditText confirmPinField;
    private int themeIndex;
    /**
     * Bundle.getBoolean gives false when the extra is missing, so a plain change returns to the
     * previous screen.
     */
    private boolean fromPasscodeReset = false;


    /**
     * Maps stored index 0 to 24 onto AppThemeForAll through AppThemeForAll24. Any other value
     * leaves setTheme uncalled.
     */
    private void applyStoredTheme() {
        themeIndex = FileUtils.getIntPref(this, AppConstants.selectedAppNumberKey, 0);
        if (themeIndex == 0) setTheme(R.style.AppThemeForAll);
        if (themeIndex == 1) setTheme(R.style.AppThemeForAll1);
        if (themeIndex == 2) setTheme(R.style.AppThemeForAll2);
        if (themeIndex == 3) setTheme(R.style.AppThemeForAll3);
        if (themeIndex == 4) setTheme(R.style.AppThemeForAll4);
        if (themeIndex == 5) setTheme(R.style.AppThemeForAll5);
        if (themeIndex == 6) setTheme(R.style.AppThemeForAll6);
        if (themeIndex == 7) setTheme(R.style.AppThemeForAll7);
        if (themeIndex == 8) setTheme(R.style.AppThemeForAll8);
        if (themeIndex == 9) setTheme(R.style.AppThemeForAll9);
        if (themeIndex == 10) setTheme(R.style.AppThemeForAll10);
        if (themeIndex == 11) setTheme(R.style.AppThemeForAll11);
        if (themeIndex == 12) setTheme(R.style.AppThemeForAll12);
        if (themeIndex == 13) setTheme(R.style.AppThemeForAll13);
        if (themeIndex == 14) setTheme(R.style.AppThemeForAll14);
        if (themeIndex == 15) setTheme(R.style.AppThemeForAll15);
        if (themeIndex == 16) setTheme(R.style.AppThemeForAll16);
        if (themeIndex == 17) setTheme(R.style.AppThemeForAll17);
        if (themeIndex == 18) setTheme(R.style.AppThemeForAll18);
        if (themeIndex == 19) setTheme(R.style.AppThemeForAll19);
        if (themeIndex == 20) setTheme(R.style.AppThemeForAll20);
        if (themeIndex == 21) setTheme(R.style.AppThemeForAll21);
        if (themeIndex == 22) setTheme(R.style.AppThemeForAll22);
        if (themeIndex == 23) setTheme(R.style.AppThemeForAll23);
        if (themeIndex == 24) setTheme(R.style.AppThemeForAll24);
    }


    /**
     * Plays the shake animation on the field that failed, instead of showing a message.
     */
    private void shakeField(EditText field) {
        field.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStoredTheme();
        setContentView(R.layout.activity_pin_setup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.strChangePIN));


        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            fromPasscodeReset = extras.getBoolean("FROM_PASSCODE_RESET");
        }


        // The same warning as initial setup: the PIN-required text, a space, then the app name.
        TextView lockedAppsWarningText = (TextView) findViewById(R.id.TextView03);
        lockedAppsWarningText.setText(
                getString(R.string.this_pin_is_required_to_launch)
                        .concat(" " + getResources().getString(R.string.app_name))
        );

        pinField = (EditText) findViewById(R.id.editText1);
        pinField.requestFocus();
        confirmPinField = (EditText) findViewById(R.id.EditText01);

        Button btnSubmit = (Button) findViewById(R.id.TextView02);


        // Tints the submit button with the saved accent colour, or colorPrimary when none is
        // stored. SRC_ATOP keeps the background's shape and replaces its colour.
        int selectedAppColor = FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
        Drawable background = btnSubmit.getBackground();
        background.setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_ATOP);


        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pin = pinField.getText().toString();
                String confirmPin = confirmPinField.getText().toString();

                // The checks run in order. An empty PIN shakes the first field. An empty or
                // differing confirmation shakes the second. Only a matching pair reaches the
                // length check. Example: "12" entered twice passes both, then fails the
                // four-character minimum with a toast and nothing is saved.
                if (pin.equals("")) {
                    shakeField(pinField);
                } else if (confirmPin.equals("") || (!pin.equals(confirmPin))) {
                    shakeField(confirmPinField);
                } else {
                    if (pin.length() >= 4) {
                        FileUtils.putStringPref(Activity_PIN_Change.this, AppConstants.passwordKey, pin);

                        // After a reset, finishAffinity closes this activity and those below it in
                        // the task, leaving login to verify the new PIN. Otherwise the calling
                        // screen resumes.
                        if (fromPasscodeReset) {
                            startActivity(new Intent(Activity_PIN_Change.this, Activity_Login.class));
                            finishAffinity();
                        } else {
                            finish();
                        }


                    } else {
                        Toast.makeText(Activity_PIN_Change.this,
                                Activity_PIN_Change.this.getString(R.string.password_must_be_atleast_4_characters_long),
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
