package com.dev.applicationlock.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dev.applicationlock.utils.AppConstants;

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
        return context().getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
    }

    /** A PIN and a question saved, as after the first run (and an e-mail, so MainActivity stays). */
    static void firstRunDone() {
        prefs().edit().putString(AppConstants.passwordKey, "1234").putString(AppConstants.questionKey, "Pet?")
                .putString(AppConstants.answerKey, "Rex").putString(AppConstants.emailAddressKey, "me@example.com").commit();
    }

    /** The launcher's intent for the app, as the home screen starts it. */
    static Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen started by activity, checked to be of the given class. */
    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
