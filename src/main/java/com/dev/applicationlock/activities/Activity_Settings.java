/*
 * Settings screen for the lock app that mirrors stored string and int preferences into switches
 * and labels, writes changes back when a row is tapped, and restores hidden files. Preferences are
 * read and written through FileUtils and re-read in onResume, so the stored values, not the
 * switches, decide what is shown. Restoring runs in order: loadHiddenFiles fills two parallel name
 * lists from AppLockDatabase, collectExternalFiles adds files found on disk that the database does
 * not list, and RestoreFilesTask moves or copies every one of them into a public folder behind a
 * progress dialog. The three path lists are activity fields shared by these steps and the task.
 */
package com.dev.applicationlock.activities;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.patternlockactivities.Set_Pattern_Activity;
import com.dev.applicationlock.utils.AdminReceiver;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Every clickable settings row is routed to the single onClick below by view id; onCreate
 * registers each layout with this listener.
 */
public class Activity_Settings extends BaseActivity implements View.OnClickListener {

    /**
     * themeIndex picks one of the 25 styles in applySelectedTheme (0 to 24); accentColor tints the
     * section titles and the about dialog's close text.
     */
    private int themeIndex,accentColor;
    private AppLockDatabase hiddenFilesDb;
    /**
     * hiddenNewNames and hiddenOldNames are parallel: index i in both comes from the same database
     * row, so they must always be filled and cleared together.
     */
    private ArrayList<String> hiddenNewNames = new ArrayList<>();
    private ArrayList<String> hiddenOldNames = new ArrayList<>();
    /**
     * Holds absolute paths of files found on disk that are not already in hiddenNewNames, so the
     * restore does not handle a file twice.
     */
    private ArrayList<String> externalFilePaths = new ArrayList<>();
    /**
     * The switches only display state; onResume resets them from preferences, so a click handler
     * must write the preference for a change to survive returning to this screen.
     */
    private SwitchCompat switchPin, switchPinRandom, switchPattern, switchPatternVisibility,switchAlerts,switchDeviceAdmin,switchFingerprint;

    /**
     * Needs both the inflated layout (for findViewById) and accentColor, so onCreate calls it
     * last, after setContentView.
     */
    private void tintSectionTitles() {
        TextView textViewSecurity = (TextView) findViewById(R.id.textViewSecurity);
        TextView textViewRestore = (TextView) findViewById(R.id.textViewRestore);
        TextView textViewOthers = (TextView) findViewById(R.id.textViewOthers);

        textViewSecurity.setTextColor(accentColor);
        textViewRestore.setTextColor(accentColor);
        textViewOthers.setTextColor(accentColor);
    }

    /**
     * Rebuilds externalFilePaths from two directory scans: the app's hidden folder on external
     * storage, then the optional folder stored under extStoragePathKey. It depends on
     * loadHiddenFiles having run first, because it filters against hiddenNewNames.
     */
    private void collectExternalFiles() {
        externalFilePaths = new ArrayList<>();
        String folderRoot = Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName +"/"+ AppConstants.hiddenFolderName +"/"+ AppConstants.hiddenFileSuffix;
        // The empty default means the second scan is skipped when no external path was ever saved.
        String externalStoragePath = FileUtils.getStringPref(this, AppConstants.extStoragePathKey, "");

        File hiddenRootFolder = new File(folderRoot).getAbsoluteFile();
        // FIND ALL FILES INSIDE A HIDDEN FOLDER
        String[] hiddenFileList = hiddenRootFolder.list();

        if (hiddenFileList != null) {
            for (String fileName : hiddenFileList) {
                File hiddenFile = new File(folderRoot + "/" + fileName);
                // Exclusion is by exact absolute-path string, so a database path written in a
                // different form would not match and would be collected again.
                if (hiddenFile.exists() && !hiddenNewNames.contains(hiddenFile.getAbsolutePath())) {
                    externalFilePaths.add(hiddenFile.getAbsolutePath());
                }
            }
        }

        // Both null and empty are treated as "no external folder".
        if (externalStoragePath != null && !externalStoragePath.equals("")) {
            File externalFiles = new File(externalStoragePath).getAbsoluteFile();

            // FIND ALL FILES INSIDE A HIDDEN FOLDER
            String[] externalFileList = externalFiles.list();

            if (externalFileList != null) {
                for (String fileName : externalFileList) {
                    File externalFile = new File(externalStoragePath + "/" + fileName);
                    if (externalFile.exists() && !hiddenNewNames.contains(externalFile.getAbsolutePath())) {
                        externalFilePaths.add(externalFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Replaces both lists with new ones instead of appending, so tapping Restore several times
     * does not collect duplicate rows.
     */
    private void loadHiddenFiles() {
        // EXTRACT ALL FILES FROM DATABASE TO RESTORE
        hiddenNewNames = new ArrayList<>();
        hiddenOldNames = new ArrayList<>();

        Cursor cursor = hiddenFilesDb.getHiddenFiles();
        // A null cursor or an empty result leaves both lists empty, which onClick then reports as
        // "No hidden files found".
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row contributes one new (hidden) path and one old (original) path,
                    // which the restore uses as source and as target file name.
                    String hiddenFileNewName = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                    String hiddenFileOldName = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                    hiddenNewNames.add(hiddenFileNewName);
                    hiddenOldNames.add(hiddenFileOldName);
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Must run before setContentView, since a theme set after the views are inflated does not
     * restyle them. An index outside 0 to 24 matches no branch and keeps the theme the activity
     * already had; for example themeIndex 3 selects AppThemeForAll3.
     */
    private void applySelectedTheme() {
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Default 0 selects AppThemeForAll when no theme was ever chosen.
        themeIndex = FileUtils.getIntPref(this, AppConstants.selectedAppNumberKey, 0);
        // Falls back to the primary color resource when no accent color has been stored.
        accentColor = FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
        applySelectedTheme();

        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.settings));


        // Used by loadHiddenFiles; RestoreFilesTask opens its own instance in onPreExecute.
        hiddenFilesDb = new AppLockDatabase(this);
        switchPin = (SwitchCompat) findViewById(R.id.SwitchPIN);
        switchPinRandom = (SwitchCompat) findViewById(R.id.SwitchPINRandom);
        switchPattern = (SwitchCompat) findViewById(R.id.SwitchPattern);
        switchPatternVisibility = (SwitchCompat) findViewById(R.id.SwitchPatternVisibility);
        switchAlerts = (SwitchCompat) findViewById(R.id.SwitchAlerts);
        switchDeviceAdmin = (SwitchCompat) findViewById(R.id.SwitchDeviceAdmin);
        switchFingerprint = (SwitchCompat) findViewById(R.id.SwitchFingerprint);


        // The default "true" leaves fingerprint unlock on until the preference is explicitly
        // stored as something other than "true".
        if (FileUtils.getStringPref(this, AppConstants.fingerprintUnlockKey, "true").equals("true")) {
            switchFingerprint.setChecked(true);
        } else {
            switchFingerprint.setChecked(false);
        }

        TextView textViewAppVersion = (TextView) findViewById(R.id.textViewAppVersion);
        textViewAppVersion.setText("1.4.2");

        LinearLayout layFingerprint = (LinearLayout) findViewById(R.id.layFingerprint);
        View viewFingerprint = (View) findViewById(R.id.viewFingerprint);

        // The fingerprint row and its divider are hidden only when support is stored as exactly
        // "false"; an unset value keeps them visible.
        if (FileUtils.getStringPref(this, AppConstants.fingerprintSupportedKey, "true") .equals("false")) {
            layFingerprint.setVisibility(View.GONE);
            viewFingerprint.setVisibility(View.GONE);
        }


        LinearLayout layChangePin = (LinearLayout) findViewById(R.id.layChangePIN);
        LinearLayout layPattern = (LinearLayout) findViewById(R.id.layChangePattern);
        LinearLayout layPINRandom = (LinearLayout) findViewById(R.id.layPINRandom);
        LinearLayout layQuestions = (LinearLayout) findViewById(R.id.layQuestions);
        LinearLayout layRestore = (LinearLayout) findViewById(R.id.layRestore);
        LinearLayout layFeedback = (LinearLayout) findViewById(R.id.LineareFeedback);
        LinearLayout layPrivacy = (LinearLayout) findViewById(R.id.LinearePrivacyPolicy);
        LinearLayout layAbout = (LinearLayout) findViewById(R.id.LineareAbout);
        LinearLayout layLockPIN = (LinearLayout) findViewById(R.id.layPIN);
        LinearLayout layLockPattern = (LinearLayout) findViewById(R.id.layPattern);
        LinearLayout layPatternVisibility = (LinearLayout) findViewById(R.id.layPatternVisibility);
        LinearLayout layAlerts = (LinearLayout) findViewById(R.id.layAlerts);
        LinearLayout layDeviceAdmin = (LinearLayout) findViewById(R.id.layDeviceAdmin);

        // The fingerprint row is not registered here; its toggle is handled by
        // UnlockWithFingerprint.
        layChangePin.setOnClickListener(this);
        layPattern.setOnClickListener(this);
        layQuestions.setOnClickListener(this);
        layRestore.setOnClickListener(this);
        layFeedback.setOnClickListener(this);
        layPrivacy.setOnClickListener(this);
        layAbout.setOnClickListener(this);
        layLockPIN.setOnClickListener(this);
        layLockPattern.setOnClickListener(this);
        layPatternVisibility.setOnClickListener(this);
        layPINRandom.setOnClickListener(this);
        layAlerts.setOnClickListener(this);
        layDeviceAdmin.setOnClickListener(this);
        // Runs last because it needs both the layout and accentColor, loaded above.
        tintSectionTitles();
    }

    /**
     * Has the public void (View) shape, so it can be bound as a view click handler; it only opens
     * the email-change screen.
     */
    public void Set_Email(View v) {
        startActivity(new Intent(this, Settings_Email_Address_Change_Activity.class));
    }

    /**
     * Flips the stored flag against the switch's current state, writing the strings "true" or
     * "false" rather than a boolean, then moves the switch to match.
     */
    public void UnlockWithFingerprint(View v) {
        if (switchFingerprint.isChecked()) {
            FileUtils.putStringPref(this,AppConstants.fingerprintUnlockKey, "false");
            switchFingerprint.setChecked(false);
        } else {
            FileUtils.putStringPref(this,AppConstants.fingerprintUnlockKey , "true");
            switchFingerprint.setChecked(true);
        }
    }

    /**
     * Request code 11 comes from the pattern branches of onClick. The result code is not checked:
     * if the pattern preference is still empty on return, for example because the user backed out
     * of setup, the unlock type falls back to "pin" and the switches follow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && FileUtils.getStringPref(this, AppConstants.patternKey, "").equals("")) {
            Toast.makeText(this, "Pattern not saved", Toast.LENGTH_SHORT).show();
            FileUtils.putStringPref(this, AppConstants.unlockTypeKey, "pin");
            switchPin.setChecked(true);
            switchPattern.setChecked(false);
        }
    }

    /**
     * Asks before enabling device admin. Move checks the switch and calls toggleDeviceAdmin, which
     * enables admin because it is not active yet; Cancel only closes the dialog and leaves the
     * switch off. The color is read from the same key and default as accentColor.
     */
    private void showDeviceAdminDialog() {
        final int color = FileUtils.getIntPref(this,AppConstants.selectedAppColorKey,getResources().getColor(R.color.colorPrimary));
        final Dialog dialog1 = new Dialog(this);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setContentView(R.layout.dialog_device_admin_permission);
        TextView textViewTitle = (TextView) dialog1.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(color);
        TextView textViewCancel = (TextView)dialog1.findViewById(R.id.textViewCancel);
        TextView textViewMove = (TextView)dialog1.findViewById(R.id.textViewMove);
        textViewCancel.setTextColor(color);
        textViewMove.setTextColor(color);

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
            }
        });

        textViewMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch is checked before the system screen opens; the user's choice there is
                // not reflected back in this method.
                switchDeviceAdmin.setChecked(true);
                toggleDeviceAdmin();
                dialog1.dismiss();
            }
        });
        dialog1.show();
    }

    /**
     * The direction is decided by the system's current admin state, not by the switch: an inactive
     * admin opens the system add-admin screen with an explanation text, and an active one is
     * removed immediately.
     */
    private void toggleDeviceAdmin() {
        ComponentName deviceAdmin = new ComponentName(this, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isAdminActive(deviceAdmin)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Prevent " + getResources().getString(R.string.app_name) + " from being uninstalled by unauthorized users.");
            startActivity(intent);
        } else {
            ComponentName devAdminReceiver = new ComponentName(this, AdminReceiver.class);
            DevicePolicyManager dpm1 = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm1.removeActiveAdmin(devAdminReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        // Branches that need a plain screen launch only set intent, and the shared startActivity
        // at the end starts it; branches that show dialogs or change preferences leave it null.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.layChangePIN:
                intent = new Intent(this, Activity_PIN_Change.class);
                break;
            case R.id.layChangePattern:
                intent = new Intent(this, Set_Pattern_Activity.class);
                break;
            case R.id.layQuestions:
                intent = new Intent(this, Activity_Security_Question_Change.class);
                break;
            case R.id.layRestore:
                // The order matters: collectExternalFiles filters against the hiddenNewNames that
                // loadHiddenFiles has just filled.
                loadHiddenFiles();
                collectExternalFiles();
                AlertDialog.Builder builder = null;
                // The title adds both sources; for example 2 database entries and 3 disk files
                // show "5 files found".
                if (hiddenNewNames.size() == 0 && externalFilePaths.size() == 0) {
                    builder = new AlertDialog.Builder(this)
                            .setMessage("No hidden files found")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });
                    builder.show();
                } else {
                    builder = new AlertDialog.Builder(this)
                            .setTitle((hiddenNewNames.size() + externalFilePaths.size()) + " files found")
                            .setMessage("Are you sure you want to restore all files?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new task is created for each confirmation because an
                                    // AsyncTask instance can be executed only once.
                                    new RestoreFilesTask().execute();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });
                    builder.show();
                }
                break;
            case R.id.LineareFeedback:
                // ACTION_SENDTO with a bare mailto: data URI limits the chooser to email apps; the
                // recipient and subject travel as extras.
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedbackEmailID)});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getString(R.string.app_name) + " (" + getPackageName() + ")");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                break;

            case R.id.LinearePrivacyPolicy:
                String url = "https://privacy-policy.example/applock";
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                break;

            case R.id.LineareAbout:
                // A local Dialog is used so the close text's listener can dismiss this exact
                // instance.
                final Dialog dialog = new Dialog(this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);

                TextView textViewAppVersion = (TextView) dialog.findViewById(R.id.textViewAppVersion);
                textViewAppVersion.setText("1.4.2");

                TextView textView2 = (TextView) dialog.findViewById(R.id.textView2);
                textView2.setTextColor(accentColor);
                textView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            // Both switches are set so only one unlock type appears on at a time.
            case R.id.layPIN:
                FileUtils.putStringPref(this, AppConstants.unlockTypeKey, "pin");
                switchPin.setChecked(true);
                switchPattern.setChecked(false);
                break;

            // The unlock type is stored as "pattern" before checking whether a pattern exists; if
            // none is stored, setup starts for result 11 and onActivityResult reverts to "pin" if
            // the user saves nothing.
            case R.id.layPattern:
                FileUtils.putStringPref(this,AppConstants.unlockTypeKey, "pattern");
                switchPin.setChecked(false);
                switchPattern.setChecked(true);

                // switchPattern was just checked, so in practice only the empty pattern preference
                // decides this branch.
                if (switchPattern.isChecked() && FileUtils.getStringPref(this, AppConstants.patternKey, "").equals("")) {
                    intent = new Intent(Activity_Settings.this, Set_Pattern_Activity.class);
                    startActivityForResult(intent, 11);
                    // Returns because the setup screen has already been started here; falling
                    // through to the shared startActivity would launch it a second time.
                    return;
                }
                break;
            // Stores the opposite of the switch's current state, "invisible" when it was on and
            // "visible" when it was off, and shows the pattern switch as selected; this branch
            // does not write unlockTypeKey.
            case R.id.layPatternVisibility:
                if (switchPatternVisibility.isChecked()) {
                    FileUtils.putStringPref(this,AppConstants.patternVisibilityKey, "invisible");
                    switchPin.setChecked(false);
                    switchPattern.setChecked(true);
                    switchPatternVisibility.setChecked(false);
                } else {
                    FileUtils.putStringPref(this,AppConstants.patternVisibilityKey, "visible");
                    switchPin.setChecked(false);
                    switchPattern.setChecked(true);
                    switchPatternVisibility.setChecked(true);
                }

                // Same guard as the pattern row: with no stored pattern the user is sent to set
                // one, and the early return keeps the shared startActivity from running twice.
                if (switchPattern.isChecked() && FileUtils.getStringPref(this, AppConstants.patternKey, "").equals("")) {
                    intent = new Intent(Activity_Settings.this, Set_Pattern_Activity.class);
                    startActivityForResult(intent, 11);
                    return;
                }

                break;

            // The random keypad flag is stored as the string "true" or "false", opposite to the
            // switch state before the tap.
            case R.id.layPINRandom:
                if (switchPinRandom.isChecked()) {
                    switchPinRandom.setChecked(false);
                    FileUtils.putStringPref(this,AppConstants.randomKeyboardKey , "false");
                } else {
                    switchPinRandom.setChecked(true);
                    FileUtils.putStringPref(this,AppConstants.randomKeyboardKey, "true");
                }
                break;
            case R.id.layAlerts:
                if (switchAlerts.isChecked()) {
                    switchAlerts.setChecked(false);
                    FileUtils.putStringPref(this,AppConstants.alertOnOffKey , "false");
                } else {
                    switchAlerts.setChecked(true);
                    FileUtils.putStringPref(this,AppConstants.alertOnOffKey, "true");
                }
                break;
            // Turning off removes admin right away; turning on goes through the explanation dialog
            // first.
            case R.id.layDeviceAdmin:
                if (switchDeviceAdmin.isChecked()){
                    switchDeviceAdmin.setChecked(false);
                    toggleDeviceAdmin();
                 }else {
                    showDeviceAdminDialog();
                }
                break;
        }
        // Only reached with a non-null intent from the change-PIN, change-pattern, questions,
        // feedback and privacy rows.
        if (intent != null)
            startActivity(intent);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every switch and pattern label is re-read from preferences here, so returning from the PIN,
     * pattern or admin screens shows the stored state. Defaults: visibility "visible", unlock type
     * "pin", random keypad "false", alerts "true", device admin "false".
     */
    @Override
    public void onResume() {
        super.onResume();

        TextView textViewChangePattern = (TextView) findViewById(R.id.textViewChangePattern);
        TextView textViewChangePatternSub = (TextView) findViewById(R.id.textViewChangePatternSub);
        // With no stored pattern the row offers to set one; otherwise it offers to change it.
        if (FileUtils.getStringPref(this, AppConstants.patternKey, "").equals("")) {
            textViewChangePattern.setText(getString(R.string.set_pattern));
            textViewChangePatternSub.setText(getString(R.string.set_login_pattern));
        } else {
            textViewChangePattern.setText(getString(R.string.change_pattern));
            textViewChangePatternSub.setText(getString(R.string.change_login_pattern));
        }

        if (FileUtils.getStringPref(this,AppConstants.patternVisibilityKey, "visible").equals("visible")) {
            switchPatternVisibility.setChecked(true);
        } else {
            switchPatternVisibility.setChecked(false);
        }

        // UPDATE SWITCH
        if (FileUtils.getStringPref(this,AppConstants.unlockTypeKey, "pin").equals("pin")) {
            switchPin.setChecked(true);
            switchPattern.setChecked(false);
        } else {
            switchPin.setChecked(false);
            switchPattern.setChecked(true);
        }

        // RANDOM PIN PAD
        if (FileUtils.getStringPref(this,AppConstants.randomKeyboardKey, "false").equals("true")) {
            switchPinRandom.setChecked(true);
        } else {
            switchPinRandom.setChecked(false);
        }

        if (FileUtils.getStringPref(this,AppConstants.alertOnOffKey, "true").equals("true")) {
            switchAlerts.setChecked(true);
        } else {
            switchAlerts.setChecked(false);
        }

        if (FileUtils.getStringPref(this, AppConstants.deviceAdminKey, "false").equals("false")) {
            switchDeviceAdmin.setChecked(false);
        } else {
            switchDeviceAdmin.setChecked(true);
        }
    }

    /**
     * Runs the restore. onPreExecute (UI thread) builds the dialog and sums sizes, doInBackground
     * moves files in two loops, onProgressUpdate redraws the dialog, and onPostExecute clears the
     * name lists and reports the result. It reads the activity's lists directly, so they must not
     * be replaced while it runs.
     */
    private class RestoreFilesTask extends AsyncTask<String, String, Boolean> {

        Dialog progressDialog;
        TextView textViewTitle,textViewSubText,textViewNumberOfFiles;
        DonutProgress donut_progress;
        /**
         * Separate instance created in onPreExecute so background deletions do not share the
         * activity's instance.
         */
        AppLockDatabase hiddenFilesDb;
        /**
         * totalSize covers database-tracked files only and is fixed in onPreExecute;
         * totalCopiedSize accumulates across both loops; lastUpdated throttles progress
         * publishing.
         */
        long totalSize = 0,totalCopiedSize=0, lastUpdated = 0;
        // Cleared when a copy fails, so the result no longer reports the restore as complete.
        boolean allCopied = true;

        @Override
        protected Boolean doInBackground(String... params) {
            // First pass: database entries, each restored under the file name taken from its old
            // name, inside the folder named by AppConstants.appName.
            for (int i = 0; i < hiddenNewNames.size(); i++) {
                String hiddenApplockFilePath = hiddenNewNames.get(i);
                String folderRoot = Environment.getExternalStorageDirectory() + "/" + AppConstants.appName;
                // mkdirs returns false once the folder exists, which is harmless on later
                // iterations.
                new File(folderRoot).mkdirs();
                String restoreFilePath = FileUtils.getFreeFilePath(folderRoot + "/" + FileUtils.getFileName(hiddenOldNames.get(i)));

                // 0 means a rename is used and 1 a byte copy; any other value skips the file and
                // keeps its database row.
                int transferType = FileUtils.isInSavedRoot(Activity_Settings.this, hiddenApplockFilePath);
                if (transferType == 0) {
                    // A renamed file counts its whole length at once, and progress is published
                    // before the rename, so the dialog counts it even if the rename then fails.
                    totalCopiedSize = totalCopiedSize + new File(hiddenApplockFilePath).length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(totalCopiedSize));
                    //MOVE BY NAME CHANGE
                    if (new File(hiddenApplockFilePath).renameTo(new File(restoreFilePath))) {
                        FileUtils.scanMediaFile(Activity_Settings.this, restoreFilePath);
                        hiddenFilesDb.deleteHiddenFile(hiddenApplockFilePath);
                    }
                } else if (transferType == 1) {
                    // COPY, THEN DELETE THE ORIGINAL
                    try (FileInputStream inputStream = new FileInputStream(hiddenApplockFilePath);
                         FileOutputStream outputStream = new FileOutputStream(restoreFilePath)) {

                        int bytesRead;
                        byte[] buffer = new byte[8192];

                        // read returns -1 at end of stream; the > 0 test stops the loop there.
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalCopiedSize = totalCopiedSize + bytesRead;

                            // UPDATE PROGRESS DIALOG ONLY AFTER A MINIMUM INTERVAL
                            long currentTime = System.currentTimeMillis();
                            // Progress is published only when more than
                            // AppConstants.progressUpdateInterval milliseconds have passed since the last
                            // publish. lastUpdated starts at 0, so the first chunk always
                            // publishes.
                            if (currentTime - lastUpdated > AppConstants.progressUpdateInterval) {
                                lastUpdated = currentTime;
                                publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(totalCopiedSize));
                            }
                        }

                        // Closing here, before the original is deleted, makes sure the copy is
                        // complete first; try-with-resources closes again, which is a no-op for
                        // these streams.
                        inputStream.close();
                        outputStream.close();

                        // The original and its row are removed only after a full copy; if the
                        // delete fails both stay and the file appears in both places.
                        if (new File(hiddenApplockFilePath).delete()) {
                            FileUtils.scanMediaFile(Activity_Settings.this, restoreFilePath);
                            hiddenFilesDb.deleteHiddenFile(hiddenApplockFilePath);
                        }
                    } catch (IOException e1) {
                        new File(restoreFilePath).delete();
                        allCopied = false;
                        e1.printStackTrace();
                    }
                }
            }

            // RESTORE EXTERNAL FILES
            for (int i = 0; i < externalFilePaths.size(); i++) {
                String externalFilePath = externalFilePaths.get(i);
                String folderRoot = Environment.getExternalStorageDirectory() + "/" + AppConstants.appName;
                boolean flag = new File(folderRoot).mkdirs();
                Log.d("FOLDER", String.valueOf(flag));
                String restoreFilePath = folderRoot + "/" + FileUtils.getFileName(externalFilePaths.get(i));
                // An extension is added only when the name has no dot: an image named "abc"
                // becomes "abc.jpg", while "abc.png" is left unchanged.
                if (FileUtils.isImageFile(externalFilePath) && !FileUtils.getFileName(externalFilePaths.get(i)).contains(".")) {
                    restoreFilePath += ".jpg";
                } else if (FileUtils.isVideoFile(externalFilePath) && !FileUtils.getFileName(externalFilePaths.get(i)).contains(".")) {
                    restoreFilePath += ".mp4";
                }
                // The free-path lookup runs after the extension is appended, so it checks the
                // final name.
                restoreFilePath = FileUtils.getFreeFilePath(restoreFilePath);
                int transferType = FileUtils.isInSavedRoot(Activity_Settings.this, externalFilePath);
                if (transferType == 0) {
                    totalCopiedSize = totalCopiedSize + new File(externalFilePath).length();
                    // The count published here is the index within this loop, so the file counter
                    // starts again at 1 for disk-found files.
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(totalCopiedSize));
                    if (new File(externalFilePath).renameTo(new File(restoreFilePath))) {
                        FileUtils.scanMediaFile(Activity_Settings.this, restoreFilePath);
                        hiddenFilesDb.deleteHiddenFile(externalFilePath);
                    }
                } else if (transferType == 1) {
                    try (FileInputStream inputStream = new FileInputStream(externalFilePath);
                         FileOutputStream outputStream = new FileOutputStream(restoreFilePath)) {

                        int bytesRead;
                        byte[] buffer = new byte[8192];

                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalCopiedSize = totalCopiedSize + bytesRead;

                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastUpdated > AppConstants.progressUpdateInterval) {
                                lastUpdated = currentTime;
                                publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(totalCopiedSize));
                            }
                        }

                        inputStream.close();
                        outputStream.close();

                        if (new File(externalFilePath).delete()) {
                            FileUtils.scanMediaFile(Activity_Settings.this, restoreFilePath);
                            hiddenFilesDb.deleteHiddenFile(externalFilePath);
                        }
                    } catch (IOException e) {
                        new File(restoreFilePath).delete();
                        allCopied = false;
                        e.printStackTrace();
                    }
                }
            }
            // Only a copy that throws makes this false; a failed rename or a failed delete of an
            // original still reports success.
            return allCopied;
        }


        @Override
        protected void onPostExecute(Boolean restoreComplete) {
            // The lists are cleared so a later Restore tap starts from a fresh database read.
            hiddenNewNames = new ArrayList<>();
            hiddenOldNames = new ArrayList<>();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The folder shown to the user is built from the stored internal-storage name plus
            // "/APPLock".
            String path = FileUtils.getStringPref(Activity_Settings.this, AppConstants.intStorageNameKey, "") + "/APPLock";
            new AlertDialog.Builder(Activity_Settings.this)
                    .setMessage(getString(restoreComplete ? R.string.restore_complete_check_folder : R.string.restore_incomplete_check_folder).concat(" " + path + "."))
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
        }

        /**
         * params are strings: file number, total bytes, copied bytes. For example 5,000,000 copied
         * of 20,000,000 gives 25 percent. If totalSize is 0 the division throws, the catch
         * swallows it, and the dialog is not updated for that step.
         */
        @Override
        protected void onProgressUpdate(String... params) {
            super.onProgressUpdate(params);
            try {
                String currentCount = params[0];
                String finalSize = FileUtils.formatSize(Long.parseLong(params[1]));
                String currentSize = FileUtils.formatSize(Long.parseLong(params[2]));
                long percentage = ((Long.parseLong(params[2]) * 100) / Long.parseLong(params[1]));
                donut_progress.setProgress(percentage);
                textViewSubText.setText(currentSize.concat("/").concat(finalSize));
                // The denominator is the number of database entries, the same value set in
                // onPreExecute.
                textViewNumberOfFiles.setText(currentCount.concat("/").concat(String.valueOf(hiddenNewNames.size())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before doInBackground uses it.
            hiddenFilesDb = new AppLockDatabase(Activity_Settings.this);

            progressDialog = new Dialog(Activity_Settings.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            // Not cancelable, so the dialog cannot be dismissed while files are being moved.
            progressDialog.setCancelable(false);

            donut_progress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            textViewTitle = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            textViewTitle.setText(getString(R.string.decrypting));
            textViewSubText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            textViewNumberOfFiles = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // Reset before summing; only database-tracked files are counted, so disk-found files
            // add to totalCopiedSize but not to totalSize.
            totalSize = 0;
            for (int i = 0; i < hiddenNewNames.size(); i++) {
                totalSize = totalSize + new File(hiddenNewNames.get(i)).length();
            }

            donut_progress.setMax(100);
            textViewSubText.setText("0/".concat(FileUtils.formatSize(totalSize)));
            // The counter starts at 1 rather than 0 because the first file is being processed as
            // soon as the dialog appears.
            textViewNumberOfFiles.setText("1/".concat(String.valueOf(hiddenNewNames.size())));
            donut_progress.setProgress(0);
            progressDialog.show();
        }
    }
}
