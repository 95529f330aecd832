/*
 * Lets the user change the stored email address. The screen is themed and its save button tinted
 * from saved preferences, the field is prefilled with the current address, and saving writes the
 * new address and closes the screen only when it matches the platform email pattern. The theme
 * index must be read and applied before setContentView. Invalid input leaves the stored value
 * untouched and only shakes the field.
 */
package com.dev.applicationlock.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;

public class Settings_Email_Address_Change_Activity extends BaseActivity {
    private EditText emailInput;
    private int themeIndex;



    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Maps a stored index from 0 to 24 onto the matching AppThemeForAll style, and any other value
     * leaves the current theme in place. Because setTheme only affects views inflated afterwards,
     * this must run before setContentView.
     */
    private void applyTheme() {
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

    private void shakeEmailInput() {
        Animation anim_shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        emailInput.startAnimation(anim_shakeAnimation);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when no theme was saved, which selects AppThemeForAll.
        themeIndex = FileUtils.getIntPref(this, AppConstants.selectedAppNumberKey, 0);
        applyTheme();
        setContentView(R.layout.settings_email_address_change_activity);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.change_email_address));
        }
        emailInput = findViewById(R.id.editText1);

        final TextView saveButton = findViewById(R.id.textView2);

        // Falls back to colorPrimary when no color is saved. SRC_ATOP tints the button's existing
        // background drawable with that color while keeping its shape.
        int selectedColor = FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
        saveButton.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);

        emailInput.setText(FileUtils.getStringPref(this, AppConstants.emailAddressKey, ""));

        // Selecting the prefilled text lets the first keystroke replace the old address.
        emailInput.selectAll();


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or pattern-failing input only triggers the shake, so nothing is saved and
                // the screen stays open.
                if(emailInput.getText().toString().equals("") || !isValidEmail(emailInput.getText().toString())) {
                    shakeEmailInput();
                }
                else {
                    FileUtils.putStringPref(Settings_Email_Address_Change_Activity.this, AppConstants.emailAddressKey, emailInput.getText().toString());
                    finish();
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen without saving, and the item is still
            // passed to super.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
