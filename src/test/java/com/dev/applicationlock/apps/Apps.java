/*
 * Static test steps for the app-list tests. setUp makes AsyncTasks run inline and saves an e-mail
 * address. install registers a fake launcher app. open and startNext replay the activity start
 * that Robolectric recorded. idle and fade drain the paused main looper. Tests call setUp before
 * open, because without the e-mail MainActivity finishes into the setup screen instead of showing
 * its entries.
 */
package com.dev.applicationlock.apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dev.applicationlock.activities.MainActivity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps: installed apps, the home screen's entries, and running posted and background work. */
final class Apps {
    private Apps() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Background tasks run at once; their results are posted to the main looper. */
    static void setUp() {
        // doInBackground runs on the calling thread, while the result is still posted to the main
        // looper, so idle or fade must run before results appear.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileUtils.putStringPref(context(), AppConstants.emailAddressKey, "me@mail.example");
    }

    /** Installs a launcher app with the given label in the host's package manager. */
    static void install(String pkg, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        // This is the label the package manager reports. For example, the lock screen intent
        // carries "Bank" as APP_NAME.
        app.nonLocalizedLabel = label;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".MainActivity";
        main.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).addOrUpdateActivity(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter is what lets launcher queries, and so the unlocked list,
        // find the app.
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, main.name), filter);
    }

    /** Opens the home screen, taps the entry and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        // The cast is unchecked. A wrong type only fails where the caller assigns or uses the
        // result.
        return (T) startNext(main);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    static Activity startNext(Activity from) {
        // If the tapped entry started nothing, next is null and the component lookup throws
        // NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, next).setup().get();
            // Runs the posted background results, so lists are filled before the activity is
            // returned.
            idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the 500 ms row fade of the app lists end. */
    static void fade() {
        // Waits 100 ms past the row fade, so removals and list updates have been applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
