/*
 * Checks how the launcher routes by what is stored: no PIN leads to PIN setup, a PIN alone to
 * security question setup, and a finished first run to login. The setup screens are then driven
 * through their fields and buttons. Each test checks the saved preferences, the refusals with
 * their shake or toast, and which screen opens next. State is seeded straight into shared
 * preferences, and activities are started and followed with the statically imported start, next
 * and open helpers.
 */
package com.dev.applicationlock.lock;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.Activity_Login;
import com.dev.applicationlock.activities.Activity_PIN_Setup;
import com.dev.applicationlock.activities.Activity_Security_Question_Setup;
import com.dev.applicationlock.activities.MainActivity;
import com.dev.applicationlock.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.dev.applicationlock.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start routing, first-run PIN and question, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void freshInstallGoesToPinSetupThenLoginOnceSetUp() {
        Activity nav = start(launcher());
        // The launcher screen finishes itself once it has routed.
        assertTrue(nav.isFinishing());
        next(nav, Activity_PIN_Setup.class);

        // With only a PIN stored, the route moves on to question setup.
        prefs().edit().putString(AppConstants.passwordKey, "1234").commit();
        next(start(launcher()), Activity_Security_Question_Setup.class);

        firstRunDone();
        // Login is the one destination that stays open.
        Activity login = start(next(start(launcher()), Activity_Login.class));
        assertFalse(login.isFinishing());
    }

    @Test
    public void pinEnteredTwiceIsSavedAndQuestionSetupOpens() {
        Activity setup = start(next(start(launcher()), Activity_PIN_Setup.class));
        // Both fields must match and hold at least four digits; TextView02 submits.
        type(setup, R.id.editText1, "2580");
        type(setup, R.id.EditText01, "2580");
        setup.findViewById(R.id.TextView02).performClick();

        assertEquals("2580", prefs().getString(AppConstants.passwordKey, ""));
        next(setup, Activity_Security_Question_Setup.class);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void emptyDifferingOrShortPinIsRefusedAndNothingSaved() {
        Activity setup = start(next(start(launcher()), Activity_PIN_Setup.class));
        EditText pin = setup.findViewById(R.id.editText1);
        EditText confirm = setup.findViewById(R.id.EditText01);
        View save = setup.findViewById(R.id.TextView02);

        // The checks run in order: an empty PIN shakes the first field, a mismatch shakes the
        // confirmation, and matching three-digit entries get the length toast.
        save.performClick();
        assertNotNull("empty PIN shakes", pin.getAnimation());

        pin.setText("1234");
        confirm.setText("1243");
        save.performClick();
        assertNotNull("differing confirmation shakes", confirm.getAnimation());

        pin.setText("123");
        confirm.setText("123");
        save.performClick();
        assertEquals(setup.getString(R.string.password_must_be_atleast_4_characters_long), ShadowToast.getTextOfLatestToast());

        // None of the refusals stores a PIN or opens another screen.
        assertFalse(prefs().contains(AppConstants.passwordKey));
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void presetQuestionWithAnswerIsSavedAndMainActivityOpens() {
        prefs().edit().putString(AppConstants.passwordKey, "1234").commit();
        Activity setup = start(next(start(launcher()), Activity_Security_Question_Setup.class));
        ((Spinner) setup.findViewById(R.id.spChooseQuestion)).setSelection(2);
        type(setup, R.id.editTextAnswer, "Beetle");
        setup.findViewById(R.id.btnSubmit).performClick();

        assertEquals(setup.getString(R.string.strQuestionWhatWasYourFirstCar), prefs().getString(AppConstants.questionKey, ""));
        assertEquals("Beetle", prefs().getString(AppConstants.answerKey, ""));
        next(setup, MainActivity.class);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void customQuestionIsTypedAndSaved() {
        Activity setup = open(Activity_Security_Question_Setup.class);
        ((Spinner) setup.findViewById(R.id.spChooseQuestion)).setSelection(6);
        // Idling lets the spinner's selection callback run; for index 6 it reveals the custom
        // question card.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.cardViewQuestion).getVisibility());
        type(setup, R.id.editTextCustomQuestion, "Street I grew up on?");
        type(setup, R.id.editTextAnswer, "Elm");
        setup.findViewById(R.id.btnSubmit).performClick();

        // The typed text is stored as the question, not a preset string.
        assertEquals("Street I grew up on?", prefs().getString(AppConstants.questionKey, ""));
        assertEquals("Elm", prefs().getString(AppConstants.answerKey, ""));
    }

    @Test
    public void blankAnswerIsRefusedWithToast() {
        Activity setup = open(Activity_Security_Question_Setup.class);
        // Submitting with nothing entered is refused with a toast and stores no question.
        setup.findViewById(R.id.btnSubmit).performClick();

        assertEquals(setup.getString(R.string.security_answer_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(AppConstants.questionKey));
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void mainActivityOpensWithItsEntries() {
        firstRunDone();
        Activity main = open(MainActivity.class);
        assertFalse(main.isFinishing());
        // The main screen shows both its vault and its settings entries.
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonVault).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSettings).getVisibility());
    }
}
