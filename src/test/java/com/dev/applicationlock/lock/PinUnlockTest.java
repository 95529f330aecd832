/*
 * Checks the PIN lock screen, Activity_Login, as the launcher and the app-watching service reach
 * it. openLogin follows the launcher's first intent to the login screen and starts it. tap presses
 * keys by the digit they show, so the same calls work whether the keypad is ordered or shuffled.
 * Each test relies on setUp storing the first-run PIN. The outcome is read from the next started
 * screen, finishing, the PIN field's text and animation, and the static appUnlocked flag.
 */
package com.dev.applicationlock.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.applicationlock.R;
import com.dev.applicationlock.ServiceWindowChangeDetecting;
import com.dev.applicationlock.activities.Activity_Login;
import com.dev.applicationlock.activities.MainActivity;
import com.dev.applicationlock.utils.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dev.applicationlock.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Unlock with PIN, lock screen for another app, fingerprint stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinUnlockTest {
    /**
     * Ten key ids in layout order; their labels, not their ids, decide which digit each key
     * enters.
     */
    static final int[] KEYS = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05,
            R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button10};

    @Before
    public void setUp() {
        firstRunDone();
    }

    /** Taps the keys showing these digits, wherever the keypad put them. */
    static void tap(Activity login, String digits) {
        // Digits are entered in order. A digit with no matching label is skipped silently, and a
        // label shared by two keys would be pressed twice.
        for (char digit : digits.toCharArray()) {
            for (int id : KEYS) {
                TextView key = login.findViewById(id);
                // The click goes to the label's parent view, which is the part of the key that
                // takes the press.
                if (key.getText().toString().equals(String.valueOf(digit))) ((View) key.getParent()).performClick();
            }
        }
    }

    static Activity_Login openLogin(Intent launch) {
        // Fails unless the launched start screen's next intent names Activity_Login.
        return start(next(start(launch), Activity_Login.class));
    }

    @Test
    public void rightPinOpensMainActivity() {
        Activity_Login login = openLogin(launcher());
        tap(login, "1234");
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPinShakesThenClears() {
        Activity_Login login = openLogin(launcher());
        TextView pin = login.findViewById(R.id.textView1);
        // The saved PIN with its last two digits swapped, so the length is right but the value is
        // wrong.
        tap(login, "1243");
        assertNotNull("shakes", pin.getAnimation());

        // The shake shows at once, but the field is cleared and the warning shown only after the
        // looper runs 500 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", pin.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.textView1WrongPIN).getVisibility());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void backRemovesTheLastDigit() {
        Activity_Login login = openLogin(launcher());
        tap(login, "123");
        ArrayList<View> back = new ArrayList<>();
        // The back key is found by its label text, and the first match is the one pressed.
        login.getWindow().getDecorView().findViewsWithText(back, login.getString(R.string.lock_back), View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        // After the back press only two digits remain, and entering the missing two completes the
        // PIN.
        assertEquals("12", text(login, R.id.textView1));
        tap(login, "34");
        next(login, MainActivity.class);
    }

    @Test
    public void randomKeyboardShufflesTheDigits() {
        prefs().edit().putString(AppConstants.randomKeyboardKey, "true").commit();
        Activity_Login login = openLogin(launcher());
        List<String> digits = new ArrayList<>();
        for (int id : KEYS) digits.add(((TextView) login.findViewById(id)).getText().toString());
        // A keypad in its fixed order would fail here.
        assertNotEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"), digits);
        List<String> sorted = new ArrayList<>(digits);
        Collections.sort(sorted);
        // Sorting proves that the shuffled labels still hold each digit exactly once.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), sorted);
        // Because tap searches by label, the shuffled keypad still accepts the PIN.
        tap(login, "1234");
        next(login, MainActivity.class);
    }

    @Test
    public void lockScreenForAnotherAppLetsItThroughWithoutMainActivity() {
        ColorDrawable calculatorIcon = new ColorDrawable(0xFF00AA00);
        // The icon is registered for the other app's package so the lock screen can show it.
        shadowOf(context().getPackageManager()).setApplicationIcon("com.example.calculator", calculatorIcon);
        Intent fromService = launcher().putExtra("DATA", "from_service").putExtra("APP_NAME", "Calculator")
                .putExtra("APP_PACKAGE_NAME", "com.example.calculator");
        Activity_Login login = openLogin(fromService);
        // assertSame checks that the very drawable registered above is shown, not just an equal
        // one.
        assertSame(calculatorIcon, ((ImageView) login.findViewById(R.id.imageView1)).getDrawable());

        tap(login, "1234");
        // The app is let through by the static flag alone; the login screen finishes and starts
        // nothing.
        assertTrue(ServiceWindowChangeDetecting.appUnlocked);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void fingerprintStandInPromptsForPinAndItsSuccessUnlocks() throws Exception {
        Activity_Login login = openLogin(launcher());
        // Under Robolectric the app records fingerprint hardware as unsupported, yet the test
        // still expects a reported match to unlock.
        assertEquals("false", prefs().getString(AppConstants.fingerprintSupportedKey, ""));
        assertEquals(login.getString(R.string.strEnterPINToUnlock), text(login, R.id.textView2));

        // The login screen keeps its fingerprint callback in a field by this name.
        fingerprintMatches(login, "fingerprintCallback");
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }
}
