/*
 * Drives the pattern screens through Robolectric. setPattern saves a pattern through
 * Set_Pattern_Activity, and openConfirm follows the launcher intent to Confirm_Pattern_Activity.
 * draw feeds touch events into the PatternView so the screen reacts as it would to a finger. Every
 * test relies on setUp having stored the first-run preferences and chosen the pattern unlock type,
 * and most save L_SHAPE before opening the confirm screen, so a drawing there is checked against a
 * stored pattern. Results are read from the screen started next, whether the screen finishes, and
 * the shared preferences.
 */
package com.dev.applicationlock.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.dev.applicationlock.R;
import com.dev.applicationlock.ServiceWindowChangeDetecting;
import com.dev.applicationlock.activities.Activity_Security_Question_Forget;
import com.dev.applicationlock.activities.MainActivity;
import com.dev.applicationlock.patternlockactivities.Confirm_Pattern_Activity;
import com.dev.applicationlock.patternlockactivities.Set_Pattern_Activity;
import com.dev.applicationlock.utils.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.zhanghai.android.patternlock.PatternView;

import static com.dev.applicationlock.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Set pattern, unlock with pattern, forget pattern, fingerprint on the pattern screen. */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {
    /**
     * Cells are numbered row by row on the three-by-three grid, so 0, 3 and 6 run down the left
     * column and 7 is the bottom middle, giving four cells joined in an L.
     */
    static final int[] L_SHAPE = {0, 3, 6, 7};

    @Before
    public void setUp() {
        // Besides the preferences, this clears the static appUnlocked flag, which the
        // service-launch test expects to turn true.
        firstRunDone();
        // Makes the launcher route to the pattern screens rather than the PIN screen.
        prefs().edit().putString(AppConstants.unlockTypeKey, "pattern").commit();
    }

    /** Drags a finger over the cells (0..8, row by row) of the screen's pattern view. */
    static void draw(Activity activity, int... cells) {
        PatternView view = activity.findViewById(R.id.pl_pattern);
        // The padded area is split into thirds, so w and h are one cell's width and height.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            // Column is cell % 3 and row is cell / 3, aiming at the cell's centre: cell 7 is
            // column 1, row 2, so x is paddingLeft + 1.5w and y is paddingTop + 2.5h.
            x = view.getPaddingLeft() + (cells[i] % 3 + 0.5f) * w;
            y = view.getPaddingTop() + (cells[i] / 3 + 0.5f) * h;
            // The first point is the press and every later one a move, all with the same time
            // stamp, so the view sees one continuous stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifting at the last point ends the stroke, and idling the main looper then runs whatever
        // the screen posted in reply.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pattern saved through Set_Pattern_Activity, started as Settings starts it. */
    static void setPattern(int... cells) {
        Activity set = open(Set_Pattern_Activity.class);
        draw(set, cells);
        // One click follows the first drawing and one follows the repeat; the screen must be
        // finishing after both, or the assertion fails.
        set.findViewById(R.id.pl_right_button).performClick();
        draw(set, cells);
        set.findViewById(R.id.pl_right_button).performClick();
        assertTrue(set.isFinishing());
    }

    static Confirm_Pattern_Activity openConfirm(Intent launch) {
        // The launcher's start screen is started, the intent it fires must name
        // Confirm_Pattern_Activity, and that intent is then started as the screen under test.
        return start(next(start(launch), Confirm_Pattern_Activity.class));
    }

    @Test
    public void patternDrawnTwiceIsSavedAndNavigationThenAsksForIt() {
        // With the pattern type set but no pattern saved, the launcher must go to
        // Set_Pattern_Activity.
        next(start(launcher()), Set_Pattern_Activity.class);
        // The unlock type is removed so the check below proves that saving the pattern writes it
        // back.
        prefs().edit().remove(AppConstants.unlockTypeKey).commit();
        setPattern(L_SHAPE);
        assertFalse(prefs().getString(AppConstants.patternKey, "").isEmpty());
        assertEquals("pattern", prefs().getString(AppConstants.unlockTypeKey, ""));
        // Now that a pattern exists, the same launch must ask for it instead.
        next(start(launcher()), Confirm_Pattern_Activity.class);
    }

    @Test
    public void rightPatternOpensMainActivity() {
        setPattern(L_SHAPE);
        Confirm_Pattern_Activity confirm = openConfirm(launcher());
        draw(confirm, L_SHAPE);
        next(confirm, MainActivity.class);
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void rightPatternFromTheServiceLetsTheAppThrough() {
        setPattern(L_SHAPE);
        // These extras are what the lock screen receives when it is opened on behalf of another
        // app.
        Confirm_Pattern_Activity confirm = openConfirm(launcher().putExtra("DATA", "from_service")
                .putExtra("APP_NAME", "Calculator").putExtra("APP_PACKAGE_NAME", "com.example.calculator"));
        draw(confirm, L_SHAPE);
        assertTrue(ServiceWindowChangeDetecting.appUnlocked);
        assertTrue(confirm.isFinishing());
        // The app is let through by the static flag alone, and nothing else is started.
        assertNull(shadowOf(confirm).getNextStartedActivity());
    }

    @Test
    public void forgetPatternOpensTheQuestionScreen() {
        setPattern(L_SHAPE);
        Confirm_Pattern_Activity confirm = openConfirm(launcher());
        Button forget = confirm.findViewById(R.id.pl_forget_password);
        assertEquals("FORGET PATTERN", forget.getText().toString());
        // On the confirm screen the right button is hidden, leaving forget as the only button.
        assertEquals(View.GONE, confirm.findViewById(R.id.pl_right_button).getVisibility());
        forget.performClick();
        // This extra tells the question screen that it was reached from the pattern screen.
        assertEquals("true", next(confirm, Activity_Security_Question_Forget.class).getStringExtra("FROM_PATTERN"));
    }

    @Test
    public void fingerprintStandInPromptsForPatternAndItsSuccessUnlocks() throws Exception {
        setPattern(L_SHAPE);
        Confirm_Pattern_Activity confirm = openConfirm(launcher());
        assertEquals(confirm.getString(R.string.pl_draw_pattern_to_unlock), text(confirm, R.id.pl_message_text));
        // The confirm screen keeps its fingerprint listener in a field by this name; the PIN
        // screen uses a different name.
        fingerprintMatches(confirm, "fingerprintListener");
        next(confirm, MainActivity.class);
        assertTrue(confirm.isFinishing());
    }
}
