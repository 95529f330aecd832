/*
 * Sets up what the vault tests need from the device. install makes AsyncTask work run
 * synchronously, registers Media as the MediaStore provider, and empties FileProvider's cache.
 * runTasksOnWorkerThreads swaps in an executor that runs each task on a separate thread. mediaFile
 * writes a file to external storage and inserts its row through the content resolver, so it relies
 * on install having registered Media first. pressAndHold sends real touch events so list views see
 * a long press.
 */
package com.dev.applicationlock.vault;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

/** What the vault tests share with the host. */
public final class VaultStandIns {

    /**
     * Tasks run in place, the device's MediaStore is the Media table below (Robolectric has none
     * that takes a file path), and FileProvider's cached roots are dropped, since each test has
     * its own external storage.
     */
    public static void install() {
        // The executor runs a task's background work on the calling thread before execute returns;
        // results the task posts to the main thread still wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric creates the provider and calls onCreate, so the table exists before any
        // insert.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Each task's work runs on a thread of its own, as on a device; afterWork runs once it ends. */
    public static void runTasksOnWorkerThreads(Runnable afterWork) {
        // Each call starts a thread and joins it, so execute returns only once the work is done,
        // and the result posted back to the main looper still waits for idle.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // An interrupted join fails the test rather than leaving the worker unchecked.
                throw new AssertionError(e);
            }
            // Runs on the thread that called execute, after the worker has ended.
            afterWork.run();
        });
    }

    /** Presses and holds a row or cell the way a finger does, then lifts it. */
    public static void pressAndHold(AbsListView list, int position) {
        // position counts visible children, not adapter rows, so the row must be on screen.
        View item = list.getChildAt(position);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        // The press and the lift share this down time, so the list treats them as one gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock by a second passes the long-press timeout, so the list fires its
        // long-press handler before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A media file of four bytes on external storage with its MediaStore row under uri. */
    public static String mediaFile(String dir, String name, long modified, Uri uri, String mime) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        // Creates the missing directories under storage, so dir may be several levels deep.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The bucket is the file's parent directory name, for example "Camera" for dir
        // "DCIM/Camera".
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The resolver sends this to Media, whatever uri is; the returned row URI is dropped.
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
        return file.getPath();
    }

    /** The device's MediaStore: one table of files, whatever the URI under the media authority. */
    public static class Media extends ContentProvider {
        /**
         * An in-memory database, created in onCreate and lost with the provider.
         */
        SQLiteDatabase store;

        @Override
        public boolean onCreate() {
            store = SQLiteDatabase.create(null);
            store.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " _size INTEGER, date_modified INTEGER, bucket_display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so images, video and files queries all read the same table.
            return store.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the caller's uri; a failed insert gives -1 as the id.
            return Uri.withAppendedPath(uri, String.valueOf(store.insert("files", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns the number of rows removed, matching by selection alone.
            return store.delete("files", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return store.update("files", values, selection, args);
        }
    }
}
