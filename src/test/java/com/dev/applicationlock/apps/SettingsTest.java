/*
 * Drives the settings screen under Robolectric, tapping each row and checking what lands in the
 * string preferences, which activities or intents are started, and which dialogs or toasts appear.
 * Every test begins on a settings screen reached through the home screen's settings button.
 * FileUtils string preferences serve both to seed state and to read results. Screens started from
 * settings, such as PIN, question and e-mail change, are launched with Apps.startNext and driven
 * through their own fields and buttons. Reopening settings builds a new activity, which is how the
 * tests check that switch states come from stored preferences rather than from views already
 * tapped.
 */
package com.dev.applicationlock.apps;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.Activity_PIN_Change;
import com.dev.applicationlock.activities.Activity_Security_Question_Change;
import com.dev.applicationlock.activities.Activity_Settings;
import com.dev.applicationlock.activities.Settings_Email_Address_Change_Activity;
import com.dev.applicationlock.patternlockactivities.Set_Pattern_Activity;
import com.dev.applicationlock.utils.AdminReceiver;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every row of the settings screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application context used both to seed preferences and to read them back; it is set afresh
     * before each test.
     */
    private Context context;
    /**
     * The settings activity the helpers act on; tests that reopen settings reassign it so later
     * taps and switch reads reach the new instance.
     */
    private Activity_Settings settings;

    @Before
    public void setUp() {
        Apps.setUp();
        context = Apps.context();
        // Settings is reached by tapping the home screen's settings button, so the real navigation
        // path is exercised rather than a direct start.
        settings = Apps.open(R.id.buttonSettings);
    }

    @Test
    public void unlockTypeRowsSaveTypeAndMissingPatternFallsBackToPin() {
        // Choosing pattern writes "pattern" at once, before any pattern exists, and with no stored
        // pattern it starts Set_Pattern_Activity for a result with request code 11.
        tap(R.id.layPattern);
        assertEquals("pattern", pref(AppConstants.unlockTypeKey));
        ShadowActivity.IntentForResult setup = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Set_Pattern_Activity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(11, setup.requestCode);

        // A RESULT_CANCELED result stands for the user backing out of pattern setup; settings must
        // then undo the choice by showing a toast, writing "pin" back and checking the PIN switch.
        shadowOf(settings).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Pattern not saved", ShadowToast.getTextOfLatestToast());
        assertEquals("pin", pref(AppConstants.unlockTypeKey));
        assertTrue(checked(R.id.SwitchPIN));

        // Once a pattern is stored, picking pattern again only saves the type. Clearing the
        // started-activity queue first means the null check sees only what this second tap starts.
        FileUtils.putStringPref(context, AppConstants.patternKey, "0123");
        shadowOf(settings).clearNextStartedActivities();
        tap(R.id.layPattern);
        assertEquals("pattern", pref(AppConstants.unlockTypeKey));
        assertNull(shadowOf(settings).getNextStartedActivity());
        // Switching back to PIN also unchecks the pattern switch, so the two rows behave as a
        // single choice.
        tap(R.id.layPIN);
        assertEquals("pin", pref(AppConstants.unlockTypeKey));
        assertFalse(checked(R.id.SwitchPattern));
    }

    @Test
    public void switchesFlipTheirPrefsAndShowThemWhenReopened() {
        FileUtils.putStringPref(context, AppConstants.patternKey, "0123");
        // Each row is tapped exactly once, so the expected strings below are the state one flip
        // away from where each preference started.
        tap(R.id.layPatternVisibility);
        tap(R.id.layPINRandom);
        tap(R.id.layAlerts);
        tap(R.id.layFingerprint);
        assertEquals("invisible", pref(AppConstants.patternVisibilityKey));
        assertEquals("true", pref(AppConstants.randomKeyboardKey));
        assertEquals("false", pref(AppConstants.alertOnOffKey));
        assertEquals("false", pref(AppConstants.fingerprintUnlockKey));

        // A fresh settings activity can only show the saved strings, so these checks prove the
        // switches are loaded from preferences.
        settings = Apps.open(R.id.buttonSettings);
        assertFalse(checked(R.id.SwitchPatternVisibility));
        assertTrue(checked(R.id.SwitchPINRandom));
        assertFalse(checked(R.id.SwitchAlerts));
        assertFalse(checked(R.id.SwitchFingerprint));
    }

    @Test
    public void deviceAdminIsRequestedShownAndRemoved() {
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        // With the admin inactive, the row shows a dialog whose textViewMove button sends the
        // system add-admin request naming AdminReceiver, with an explanation that mentions the
        // app.
        tap(R.id.layDeviceAdmin);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewMove).performClick();
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION).contains("App Lock"));

        // The system activates the admin and tells the receiver.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // setActiveAdmin marks the component active in the shadow policy manager, and the receiver
        // is called directly because nothing here delivers the enabled broadcast.
        shadowOf(dpm).setActiveAdmin(admin);
        new AdminReceiver().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals("true", pref(AppConstants.deviceAdminKey));
        // Settings is reopened so the switch is read after deviceAdminKey became "true".
        settings = Apps.open(R.id.buttonSettings);
        assertTrue(checked(R.id.SwitchDeviceAdmin));

        // With the admin active, the same row removes it. The disabled broadcast is again
        // delivered by hand and flips the preference back to "false".
        tap(R.id.layDeviceAdmin);
        assertFalse(dpm.isAdminActive(admin));
        new AdminReceiver().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals("false", pref(AppConstants.deviceAdminKey));
    }

    @Test
    public void changePinSavesFourDigitsEnteredTwiceAndRefusesOthers() {
        // Seeding PIN 1111 lets the test prove that refused entries leave the stored PIN
        // untouched.
        FileUtils.putStringPref(context, AppConstants.passwordKey, "1111");
        tap(R.id.layChangePIN);
        Activity_PIN_Change change = (Activity_PIN_Change) Apps.startNext(settings);
        // Two digits typed twice fail the length check and raise the minimum-length toast.
        pin(change, "12", "12");
        assertEquals(change.getString(R.string.password_must_be_atleast_4_characters_long), ShadowToast.getTextOfLatestToast());
        // Four digits with a differing confirmation fail another way: EditText01 gets a shake
        // animation and the stored PIN stays 1111.
        pin(change, "1234", "1235");
        assertNotNull(change.findViewById(R.id.EditText01).getAnimation());
        assertEquals("1111", pref(AppConstants.passwordKey));
        // Matching four-digit entries are saved and the screen closes.
        pin(change, "5678", "5678");
        assertEquals("5678", pref(AppConstants.passwordKey));
        assertTrue(change.isFinishing());
    }

    @Test
    public void changeSecurityQuestionShowsSavedOneAndSavesNewOnes() {
        String best = context.getString(R.string.strQuestionWhoIsYourBestFriend);
        // A preset question and its answer are seeded so the change screen's prefill can be
        // checked against them.
        FileUtils.putStringPref(context, AppConstants.questionKey, best);
        FileUtils.putStringPref(context, AppConstants.answerKey, "Tom");
        tap(R.id.layQuestions);
        Activity_Security_Question_Change change = (Activity_Security_Question_Change) Apps.startNext(settings);
        Spinner spinner = change.findViewById(R.id.spChooseQuestion);
        EditText answer = change.findViewById(R.id.editTextAnswer);
        assertEquals(best, spinner.getSelectedItem());
        assertEquals("Tom", answer.getText().toString());

        // A blank answer is refused with its own toast.
        answer.setText("");
        change.findViewById(R.id.btnSubmit).performClick();
        assertEquals(change.getString(R.string.strAnswerMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        // Index 6 is the spinner entry that asks for a typed question. With the custom field still
        // empty, the question-blank toast appears even though an answer is given.
        spinner.setSelection(6);
        answer.setText("Rex");
        change.findViewById(R.id.btnSubmit).performClick();
        assertEquals(change.getString(R.string.strQuestionMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        ((EditText) change.findViewById(R.id.editTextCustomQuestion)).setText("First pet?");
        change.findViewById(R.id.btnSubmit).performClick();
        assertEquals("First pet?", pref(AppConstants.questionKey));
        assertEquals("Rex", pref(AppConstants.answerKey));
        assertTrue(change.isFinishing());

        tap(R.id.layQuestions);
        change = (Activity_Security_Question_Change) Apps.startNext(settings);
        // A stored question that matches no preset is shown back in the custom question field.
        assertEquals("First pet?", ((EditText) change.findViewById(R.id.editTextCustomQuestion)).getText().toString());
        ((Spinner) change.findViewById(R.id.spChooseQuestion)).setSelection(1);
        change.findViewById(R.id.btnSubmit).performClick();
        assertEquals(context.getString(R.string.strQuestionWhatIsYourBirthMonth), pref(AppConstants.questionKey));
    }

    @Test
    public void changeEmailShowsSavedOneSavesValidAndShakesInvalid() {
        tap(R.id.layEmail);
        Settings_Email_Address_Change_Activity change = (Settings_Email_Address_Change_Activity) Apps.startNext(settings);
        EditText field = change.findViewById(R.id.editText1);
        // The field opens already holding the stored address.
        assertEquals("me@mail.example", field.getText().toString());

        // textView2 acts as save. An address that fails validation shakes the field and keeps the
        // screen open.
        field.setText("not-an-address");
        change.findViewById(R.id.textView2).performClick();
        assertNotNull(field.getAnimation());
        assertFalse(change.isFinishing());
        // A valid address is stored under emailAddressKey and the screen finishes.
        field.setText("new@mail.example");
        change.findViewById(R.id.textView2).performClick();
        assertEquals("new@mail.example", pref(AppConstants.emailAddressKey));
        assertTrue(change.isFinishing());
    }

    @Test
    public void restoreMovesHiddenFilesBackAndDropsTheirRows() throws IOException {
        // With no hidden files, the restore row shows only a message dialog.
        tap(R.id.layRestore);
        assertEquals("No hidden files found", message(ShadowDialog.getLatestDialog()));

        // Builds the hidden store under external storage with one real file per database row; each
        // row pairs an original path with its hidden path.
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        File hidden = new File(ext + "/.APPLock/.applock_DoNotDelete/.file");
        hidden.mkdirs();
        AppLockDatabase db = new AppLockDatabase(context);
        for (String name : new String[]{"a.jpg", "b.mp4"}) {
            write(new File(hidden, name));
            db.insertHiddenFile(ext + "/DCIM/" + name, hidden + "/" + name, "Images", "image");
        }
        // hidden from another folder under the same name
        write(new File(hidden, "a (1).jpg"));
        // This row's original name also ends in a.jpg, but its hidden copy is a (1).jpg. The
        // restored files keep their hidden names, so both land side by side in APPLock.
        db.insertHiddenFile(ext + "/Pictures/a.jpg", hidden + "/a (1).jpg", "Images", "image");
        tap(R.id.layRestore);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's title counts the rows: three here.
        assertEquals("3 files found", ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Apps.idle lets the restore work queued by the positive button finish before files and
        // rows are checked.
        Apps.idle();

        assertTrue(new File(ext + "/APPLock/a.jpg").exists());
        assertTrue(new File(ext + "/APPLock/b.mp4").exists());
        assertTrue(new File(ext + "/APPLock/a (1).jpg").exists());
        // Every hidden file is moved rather than copied, leaving the hidden folder empty, and all
        // three rows are deleted.
        assertEquals(0, hidden.list().length);
        assertEquals(0, db.getHiddenFiles().getCount());
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith(context.getString(R.string.restore_complete_check_folder)));
    }

    @Test
    public void feedbackPrivacyAndAbout() {
        tap(R.id.LineareFeedback);
        // Feedback starts ACTION_SENDTO with a bare mailto: URI, and the first recipient is the
        // feedback address from resources.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(context.getString(R.string.feedbackEmailID), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(R.id.LinearePrivacyPolicy);
        // The privacy row opens a web page over https.
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().startsWith("https://"));

        tap(R.id.LineareAbout);
        // About shows a dialog with the app version, and its textView2 dismisses it.
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.4.2", ((TextView) about.findViewById(R.id.textViewAppVersion)).getText().toString());
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());
    }

    /**
     * Clicks a view in the current settings activity. The ids passed are rows, so the click goes
     * to the row rather than straight to its switch.
     */
    private void tap(int row) {
        settings.findViewById(row).performClick();
    }

    /**
     * Reads a switch's checked state from whichever settings activity is current.
     */
    private boolean checked(int id) {
        return ((SwitchCompat) settings.findViewById(id)).isChecked();
    }

    /**
     * Returns null when the key was never stored, so a missing preference can be told apart from
     * an empty one.
     */
    private String pref(String key) {
        return FileUtils.getStringPref(context, key, null);
    }

    /**
     * Fills the PIN and confirmation fields, then presses TextView02, which submits. Each call
     * overwrites the texts left by the previous one.
     */
    private static void pin(Activity change, String pin, String again) {
        ((EditText) change.findViewById(R.id.editText1)).setText(pin);
        ((EditText) change.findViewById(R.id.EditText01)).setText(again);
        change.findViewById(R.id.TextView02).performClick();
    }

    /**
     * Reads the text of the dialog's standard message view, so it suits only dialogs built with a
     * message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Gives each file non-empty contents derived from its name.
     */
    private static void write(File file) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("data of " + file.getName());
        }
    }
}
