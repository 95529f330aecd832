/*
 * Shared helpers for the lock tests. They seed the app's preferences as after a first run and
 * start activities from real intents with Robolectric. They also follow each screen's next started
 * intent, so a test can chain start(next(start(launcher()), X.class)). Every helper uses the
 * single Robolectric application, so preferences and granted permissions persist across calls
 * within a test.
 */
package com.dev.applicationlock.lock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import com.dev.applicationlock.ServiceWindowChangeDetecting;
import com.dev.applicationlock.utils.AppConstants;
import com.pro100svitlo.fingerprintAuthHelper.c_2;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts screens as Android does and follows the intents they start. */
final class Screens {
    private Screens() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The app's own preference file, named by AppConstants.preferencesName, is the one the
        // screens read.
        return context().getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * As after the first run: PIN 1234, question and answer, an e-mail (so MainActivity stays), camera
     * and storage granted, and no app let through yet.
     */
    static void firstRunDone() {
        prefs().edit().putString(AppConstants.passwordKey, "1234").putString(AppConstants.questionKey, "Pet?")
                .putString(AppConstants.answerKey, "Rex").putString(AppConstants.emailAddressKey, "me@example.com").commit();
        // Granting these up front keeps screens from stopping to ask for camera or storage
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The flag is static, so a value set by an earlier test would otherwise carry over.
        ServiceWindowChangeDetecting.appUnlocked = false;
    }

    /** The launcher's intent for the app, as the home screen starts it. */
    static Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The class comes from the intent's explicit component, so an implicit intent fails
            // here. The cast to T is unchecked, so a mismatch shows up only where the caller
            // assigns the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, as a launch would.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the work the activity posted while starting, so its views and any intent it
            // fires are ready.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Turned into an AssertionError so callers need not declare the checked exception.
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T open(Class<T> type) {
        return start(new Intent(context(), type));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The fingerprint helper reporting a match to the listener the screen keeps in this field. */
    static void fingerprintMatches(Activity activity, String field) throws Exception {
        Field listener = activity.getClass().getDeclaredField(field);
        listener.setAccessible(true);
        ((c_2) listener.get(activity)).a(true, 0, null);
    }

    /** The screen started by activity, checked to be of the given class. */
    static Intent next(Activity activity, Class<?> expected) {
        // The shadow hands each started intent out once, so a second call looks at the one after.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A missing intent is compared as null, failing with the expected class name in the
        // message rather than a NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
