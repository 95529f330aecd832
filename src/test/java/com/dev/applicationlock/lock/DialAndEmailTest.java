/*
 * Tests the outgoing-call code that opens the hidden entry, and the e-mail setup step. The dial
 * helper sends an ordered new-outgoing-call broadcast whose final receiver reads back the result
 * data, as a phone app learns which number is left to dial; null means the call was cancelled. The
 * e-mail tests feed an account-picker result or a typed address, then check the stored address and
 * the next screen.
 */
package com.dev.applicationlock.lock;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.Activity_Login;
import com.dev.applicationlock.activities.Activity_Navigation_Hidden;
import com.dev.applicationlock.activities.MainActivity;
import com.dev.applicationlock.activities.Settings_Email_Address_Setup_Activity;
import com.dev.applicationlock.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dev.applicationlock.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The dial code and the e-mail setup. */
@RunWith(RobolectricTestRunner.class)
public class DialAndEmailTest {

    /** Places an outgoing call the way the phone app does and returns the number left to dial. */
    private static String dial(String number) {
        // The sentinel tells apart a final receiver that never ran from one that saw null result
        // data.
        final String[] dialled = {"untouched"};
        BroadcastReceiver phoneApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled[0] = getResultData();
            }
        };
        // The number is also the initial result data, so receivers that leave the call alone pass
        // it through unchanged.
        context().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, phoneApp, null, Activity.RESULT_OK, number, null);
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return dialled[0];
    }

    @Test
    public void dialCodeCancelsTheCallAndOpensTheHiddenEntry() {
        firstRunDone();
        // Null result data means the call was cancelled. The hidden entry is started with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
        // non-activity context.
        assertNull(dial("#*1234"));
        Intent hidden = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_Navigation_Hidden.class.getName(), hidden.getComponent().getClassName());
        assertTrue((hidden.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Starting the hidden entry leads straight to the PIN login.
        next(start(hidden), Activity_Login.class);
    }

    @Test
    public void otherNumbersAreLeftAlone() {
        firstRunDone();
        assertEquals("5551234", dial("5551234"));
        // Another code with the same #* prefix is not treated as the dial code and starts nothing.
        assertEquals("#*9999", dial("#*9999"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emailFromTheAccountPickerIsSavedAndMainActivityOpens() {
        firstRunDone();
        // Removing the stored address makes MainActivity send the user to e-mail setup.
        prefs().edit().remove(AppConstants.emailAddressKey).commit();
        Activity main = open(MainActivity.class);
        Activity setup = start(next(main, Settings_Email_Address_Setup_Activity.class));

        // Setup starts the account picker for a result, and answering with an account name fills
        // the field.
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@gmail.com"));
        EditText email = setup.findViewById(R.id.editText1);
        assertEquals("owner@gmail.com", email.getText().toString());

        // textView1 saves the address and moves on to MainActivity.
        setup.findViewById(R.id.textView1).performClick();
        assertEquals("owner@gmail.com", prefs().getString(AppConstants.emailAddressKey, ""));
        next(setup, MainActivity.class);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void invalidEmailShakesAndIsNotSaved() {
        // Opened directly, without first-run state, so only the validation is tested.
        Activity setup = open(Settings_Email_Address_Setup_Activity.class);
        EditText email = setup.findViewById(R.id.editText1);
        email.setText("owner-at-gmail");
        setup.findViewById(R.id.textView1).performClick();
        assertNotNull(email.getAnimation());
        assertFalse(prefs().contains(AppConstants.emailAddressKey));
        assertFalse(setup.isFinishing());
    }
}
