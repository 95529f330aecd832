/*
 * Collects the first PIN during initial setup, then moves on to security question setup. The user
 * types the PIN twice. The button handler shakes whichever field is wrong and requires at least
 * four characters. It then writes the PIN to the shared preferences file, starts the next step and
 * finishes.
 */
package com.dev.applicationlock.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;

public class Activity_PIN_Setup extends BaseActivity {

    private EditText pinField;
    private EditText confirmPinField;

    private void shakeField(EditText field) {
        field.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_setup);

        TextView lockedAppsWarningText = (TextView) findViewById(R.id.TextView03);
        lockedAppsWarningText.setText(
                getString(R.string.this_pin_is_required_to_launch)
                        .concat(" " + getResources().getString(R.string.app_name))
        );

        pinField = (EditText) findViewById(R.id.editText1);
        pinField.requestFocus();
        confirmPinField = (EditText) findViewById(R.id.EditText01);

        Button btnSubmit = (Button) findViewById(R.id.TextView02);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pin = pinField.getText().toString();
                String confirmPin = confirmPinField.getText().toString();

                // Example: "1234" then "1243" shakes the confirmation field and saves nothing.
                if (pin.equals("")) {
                    shakeField(pinField);
                } else if (confirmPin.equals("") || (!pin.equals(confirmPin))) {
                    shakeField(confirmPinField);
                } else {
                    if (pin.length() >= 4) {
                        // Once the password key is non-empty, the routing in
                        // Activity_Navigation_Hidden no longer sends the user back to this screen.
                        SharedPreferences.Editor editor = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE).edit();
                        editor.putString(AppConstants.passwordKey, pin);
                        editor.apply();

                        startActivity(new Intent(Activity_PIN_Setup.this, Activity_Security_Question_Setup.class));
                        // Finishing removes this screen, so going back from question setup does
                        // not reopen PIN entry.
                        finish();
                    } else {
                        Toast.makeText(Activity_PIN_Setup.this,
                                Activity_PIN_Setup.this.getString(R.string.password_must_be_atleast_4_characters_long),
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }
}
