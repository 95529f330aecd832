/*
 * Handles first-run email setup. On start it opens the Google account picker and fills the field
 * with the chosen account. On save it stores a valid address in the app's private preferences and
 * moves on to MainActivity. Request code 111 links the picker launched in onCreate to the check in
 * onActivityResult.
 */
package com.dev.applicationlock.activities;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.google.android.gms.common.AccountPicker;

public class Settings_Email_Address_Setup_Activity extends BaseActivity {
    private EditText emailInput;


    private void shakeEmailField() {
        Animation anim_shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        emailInput.startAnimation(anim_shakeAnimation);
    }

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void shakeEmailText() {
        Animation anim_shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        emailInput.startAnimation(anim_shakeAnimation);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick under code 111 fills the field, so a cancelled picker leaves
        // whatever the user typed.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailInput.setText(email);
            emailInput.selectAll();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_email_address_setup_activity);
        setTitle("Setup");
        emailInput = findViewById(R.id.editText1);
        emailInput.requestFocus();
        // Empty and malformed input take separate branches, but both run the same shake animation
        // and neither saves.
        final Button saveButton = findViewById(R.id.textView1);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailInput.getText().toString().equals("")) {
                    shakeEmailText();
                }
                else if (!isValidEmail(emailInput.getText().toString())) {
                    shakeEmailField();
                }
                else if (isValidEmail(emailInput.getText().toString())) {
                    SharedPreferences preferences = getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(AppConstants.emailAddressKey, emailInput.getText().toString());
                    // apply writes the preference asynchronously, so the click handler does not
                    // wait on disk.
                    editor.apply();

                    Intent mainActivityIntent = new Intent(Settings_Email_Address_Setup_Activity.this, MainActivity.class);
                    startActivity(mainActivityIntent);
                    // Calling finish removes setup from the back stack, so Back from MainActivity
                    // does not return here.
                    finish();

                }
            }
        });

        try {
            // The "com.google" account type limits the picker to Google accounts. If no activity
            // can handle the intent, the exception is logged and the user types the address by
            // hand.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, 111);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
