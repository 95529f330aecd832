/*
 * Covers recovering from a forgotten PIN or pattern by answering the stored security question. The
 * PIN route goes from the login screen's popup menu to the question screen. A right answer, in any
 * letter case, leads to PIN change or to pattern setup depending on where the user came from; a
 * wrong one only shows a dialog. Every test starts past first run, so a PIN, a question and an
 * answer are already stored.
 */
package com.dev.applicationlock.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.Activity_Login;
import com.dev.applicationlock.activities.Activity_PIN_Change;
import com.dev.applicationlock.activities.Activity_Security_Question_Forget;
import com.dev.applicationlock.patternlockactivities.Set_Pattern_Activity;
import com.dev.applicationlock.utils.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dev.applicationlock.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Forgot PIN or pattern through the security question. */
@RunWith(RobolectricTestRunner.class)
public class ForgotTest {

    @Before
    public void setUp() {
        // The stored PIN 1234 and question Pet? checked below come from this state.
        firstRunDone();
    }

    /** The PIN screen's forgot menu, tapped as the user does. */
    private static Activity_Security_Question_Forget forgotFromPinScreen() {
        Activity_Login login = PinUnlockTest.openLogin(launcher());
        // TextView01 opens a popup menu, and idling lets it show before its list is read.
        login.findViewById(R.id.TextView01).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(login.getString(R.string.lock_forgot_pin), menu.getAdapter().getItem(0).toString());
        // Item 0 is confirmed to be the forgot-PIN entry before it is clicked.
        menu.performItemClick(null, 0, 0);
        return start(next(login, Activity_Security_Question_Forget.class));
    }

    private static void answer(Activity forget, String text) {
        type(forget, R.id.editTextAnswer, text);
        // btnSave submits the typed answer.
        forget.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void rightAnswerInAnyCaseResetsThePinAndLeadsBackToLogin() {
        Activity_Security_Question_Forget forget = forgotFromPinScreen();
        assertEquals("Pet?", text(forget, R.id.editTextQuestion));
        // rEX passes here and rex passes in the pattern test, so letter case is ignored.
        answer(forget, "rEX");
        Intent reset = next(forget, Activity_PIN_Change.class);
        // The PIN change screen is told it comes from a reset, and after saving it returns to
        // login instead of settings.
        assertTrue(reset.getBooleanExtra("FROM_PASSCODE_RESET", false));
        assertTrue(forget.isFinishing());

        Activity change = start(reset);
        type(change, R.id.editText1, "5678");
        type(change, R.id.EditText01, "5678");
        change.findViewById(R.id.TextView02).performClick();
        assertEquals("5678", prefs().getString(AppConstants.passwordKey, ""));
        next(change, Activity_Login.class);
        assertTrue(change.isFinishing());
    }

    @Test
    public void rightAnswerFromThePatternScreenOpensSetPattern() {
        // FROM_PATTERN is passed as the string "true", and the pattern screen receives FROM_FORGET
        // as the string "true" as well.
        Activity forget = start(new Intent(context(), Activity_Security_Question_Forget.class).putExtra("FROM_PATTERN", "true"));
        answer(forget, "rex");
        assertEquals("true", next(forget, Set_Pattern_Activity.class).getStringExtra("FROM_FORGET"));
    }

    @Test
    public void wrongAnswerShowsTheDialogAndChangesNothing() {
        Activity_Security_Question_Forget forget = forgotFromPinScreen();
        // A wrong answer keeps the screen open, starts nothing and leaves the PIN at 1234.
        answer(forget, "Max");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(forget.getString(R.string.answer_not_match_try_agan), shadowOf(dialog).getMessage().toString());
        assertFalse(forget.isFinishing());
        assertNull(shadowOf(forget).getNextStartedActivity());
        assertEquals("1234", prefs().getString(AppConstants.passwordKey, ""));
    }
}
