/*
 * Gates the home screen on a saved e-mail preference. When the address is present, one click
 * handler maps each of the five button ids to the activity it opens. When it is empty, the layout
 * is never inflated.
 */
package com.dev.applicationlock.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;
import com.dev.applicationlock.vault.Activity_Vault;

/**
 * Home screen after unlock: an entry for each screen of the app. While no e-mail address is saved
 * it hands over to the e-mail setup, which returns here.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView. The return stops onCreate from inflating and
        // wiring views for an activity that is already finishing.
        if (FileUtils.getStringPref(this, AppConstants.emailAddressKey, "").equals("")) {
            startActivity(new Intent(this, Settings_Email_Address_Setup_Activity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.buttonUnlockedApps).setOnClickListener(this);
        findViewById(R.id.buttonLockedApps).setOnClickListener(this);
        findViewById(R.id.buttonVault).setOnClickListener(this);
        findViewById(R.id.buttonSettings).setOnClickListener(this);
        findViewById(R.id.buttonHideAppIcon).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids without a case are ignored. Every button wired in onCreate has a case here, so
        // adding a button needs both a listener and a case.
        switch (view.getId()) {
            case R.id.buttonUnlockedApps:
                startActivity(new Intent(this, Activity_UnLocked.class));
                break;
            case R.id.buttonLockedApps:
                startActivity(new Intent(this, Activity_Locked.class));
                break;
            case R.id.buttonVault:
                startActivity(new Intent(this, Activity_Vault.class));
                break;
            case R.id.buttonSettings:
                startActivity(new Intent(this, Activity_Settings.class));
                break;
            case R.id.buttonHideAppIcon:
                startActivity(new Intent(this, Activity_Hide_App_Icon.class));
                break;
        }
    }
}
