/*
 * Checks that a wrong PIN or pattern makes the lock screen take a front-camera photo, store it
 * under .APPLock/.Alerts and record it in the alert table with the locked app's name. Each test
 * opens a lock screen, fires the preview surface callbacks by hand, enters a wrong code, then
 * inspects the folder and the database. Setup registers a front camera and makes async tasks run
 * inline, so the photo is saved before any assertion runs.
 */
package com.dev.applicationlock.lock;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dev.applicationlock.R;
import com.dev.applicationlock.ServiceWindowChangeDetecting;
import com.dev.applicationlock.activities.Activity_Login;
import com.dev.applicationlock.patternlockactivities.Confirm_Pattern_Activity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

import static com.dev.applicationlock.lock.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Break-in photo on a wrong PIN or pattern. */
@RunWith(RobolectricTestRunner.class)
public class BreakInTest {

    @Before
    public void setUp() {
        // Puts the app past first run, so the launcher leads to a lock screen instead of setup.
        firstRunDone();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 0 as front-facing; that is the id the wrong-PIN test expects to be
        // opened.
        ShadowCamera.addCameraInfo(0, front);
        // Runs every AsyncTask inline on the calling thread, so saving the photo has finished by
        // the time the tap or draw returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** What the window does once the preview surface exists. */
    static void surfaceReady(Activity activity) {
        // Robolectric creates no real surface, so the holder's created callbacks and a surface
        // change are fired here by hand to start the preview.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 240);
    }

    /** The one alert photo under .APPLock/.Alerts, checked against the AlertTable row naming it. */
    static void assertOneAlert(String appName) {
        // Exactly one non-empty photo must be in the alerts folder.
        File[] photos = new File(Environment.getExternalStorageDirectory(), ".APPLock/.Alerts").listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 0);
        // Try-with-resources closes the cursor before the database, the reverse of declaration
        // order.
        try (AppLockDatabase db = new AppLockDatabase(RuntimeEnvironment.getApplication()); Cursor row = db.getAlerts()) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(appName, row.getString(row.getColumnIndexOrThrow("AlertAppName")));
            // The file name is the row's AlertDateTime with a leading dot, and AlertImage holds
            // the file's absolute path, which ties file and row together.
            assertEquals("." + row.getString(row.getColumnIndexOrThrow("AlertDateTime")), photos[0].getName());
            assertEquals(photos[0].getAbsolutePath(), row.getString(row.getColumnIndexOrThrow("AlertImage")));
        }
    }

    @Test
    public void wrongPinTakesAFrontCameraPhoto() {
        Activity_Login login = PinUnlockTest.openLogin(launcher());
        surfaceReady(login);
        // 9999 is not the stored PIN, so this entry fails.
        PinUnlockTest.tap(login, "9999");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Photos from the app's own login screen are labelled Application Lock.
        assertOneAlert("Application Lock");
    }

    @Test
    public void wrongPatternTakesAPhotoNamedForTheLockedApp() {
        prefs().edit().putString(AppConstants.unlockTypeKey, "pattern").commit();
        PatternTest.setPattern(PatternTest.L_SHAPE);
        // These extras mimic a lock screen raised by the service for another app, so that app's
        // name labels the alert.
        Confirm_Pattern_Activity confirm = PatternTest.openConfirm(launcher().putExtra("DATA", "from_service")
                .putExtra("APP_NAME", "Calculator").putExtra("APP_PACKAGE_NAME", "com.example.calculator"));
        surfaceReady(confirm);
        PatternTest.draw(confirm, 2, 5, 8, 7);
        // After the wrong pattern, the screen stays open and the service's appUnlocked flag stays
        // false.
        assertFalse(confirm.isFinishing());
        assertFalse(ServiceWindowChangeDetecting.appUnlocked);
        assertOneAlert("Calculator");
    }

    @Test
    public void noPhotoWithAlertsOff() {
        prefs().edit().putString(AppConstants.alertOnOffKey, "false").commit();
        Activity_Login login = PinUnlockTest.openLogin(launcher());
        surfaceReady(login);
        PinUnlockTest.tap(login, "9999");
        // With alerts off, list() still returns an array, so the folder exists, but it holds no
        // photo.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), ".APPLock/.Alerts").list().length);
    }
}
