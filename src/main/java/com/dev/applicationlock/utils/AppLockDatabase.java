/*
 * SQLite storage for the app: locked apps, alert records, user folders of three kinds (images,
 * videos, files), and hidden files recorded by original name, new name, folder and type. Each
 * method opens the database through the helper, runs one statement and returns, and queries hand
 * back open cursors that the caller must close. Hidden-file rows point at their folder by its name
 * and type as text, not by the folder's id. A folder rename therefore needs a matching
 * updateHiddenFilesFolder call to keep its files attached.
 */
package com.dev.applicationlock.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppLockDatabase extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created at a lower
     * version.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "appLockDB";
    /**
     * None of these tables has a unique constraint on names, so duplicate names can be inserted;
     * the contains and lookup methods below are the only way to check for them.
     */
    private static final String CREATE_TABLE_APP_LOCK = "CREATE TABLE IF NOT EXISTS AppLockTable(AppLockColumnID INTEGER PRIMARY KEY AUTOINCREMENT, AppLockColumnName VARCHAR, AppLockColumnPackageName VARCHAR)";
    private static final String CREATE_TABLE_ALERT = "CREATE TABLE IF NOT EXISTS AlertTable(AlertColumnID INTEGER PRIMARY KEY AUTOINCREMENT, AlertAppName VARCHAR, AlertDateTime VARCHAR, AlertImage VARCHAR)";
    private static final String CREATE_TABLE_FOLDER_IMAGES = "CREATE TABLE IF NOT EXISTS FoldersTableImages(FoldersTableImagesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, FoldersTableImagesName VARCHAR)";
    private static final String CREATE_TABLE_FOLDER_VIDEOS = "CREATE TABLE IF NOT EXISTS FoldersTableVideos(FoldersTableVideosColumnID INTEGER PRIMARY KEY AUTOINCREMENT, FoldersTableVideosName VARCHAR)";
    private static final String CREATE_TABLE_FOLDER_FILES = "CREATE TABLE IF NOT EXISTS FoldersTableFiles(FoldersTableFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, FoldersTableFilesName VARCHAR)";
    /**
     * The folder is stored as a name together with a type, so folders of different kinds may share
     * a name without mixing their files.
     */
    private static final String CREATE_TABLE_HIDDEN_FILES = "CREATE TABLE IF NOT EXISTS HiddenFilesTableName(HiddenFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, HiddenFilesOldName VARCHAR, HiddenFilesNewName VARCHAR, HiddenFilesFolderName VARCHAR, HiddenFilesType VARCHAR)";

    /**
     * Creating the helper does not open the file; that happens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public AppLockDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_APP_LOCK);
        db.execSQL(CREATE_TABLE_ALERT);
        db.execSQL(CREATE_TABLE_FOLDER_IMAGES);
        db.execSQL(CREATE_TABLE_FOLDER_VIDEOS);
        db.execSQL(CREATE_TABLE_FOLDER_FILES);
        db.execSQL(CREATE_TABLE_HIDDEN_FILES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion){
            db.execSQL(CREATE_TABLE_FOLDER_FILES);
        }
    }

    /**
     * deleteHiddenFile later finds rows by hardFileName, so every row sharing that new name is
     * removed together.
     */
    public void insertHiddenFile(String originalFileName, String hardFileName, String folderName, String type) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("HiddenFilesOldName", originalFileName);
        values.put("HiddenFilesNewName", hardFileName);
        values.put("HiddenFilesFolderName", folderName);
        values.put("HiddenFilesType", type);
        database.insert("HiddenFilesTableName", null, values);
    }

    public void insertImageFolder(String folderName) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableImagesName", folderName);
        database.insert("FoldersTableImages", null, values);
    }

    public void insertFileFolder(String folderName) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableFilesName", folderName);
        database.insert("FoldersTableFiles", null, values);
    }

    public void insertVideoFolder(String folderName) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableVideosName", folderName);
        database.insert("FoldersTableVideos", null, values);
    }

    /**
     * Returns every hidden-file row as an open cursor.
     */
    public Cursor getHiddenFiles() {
        return this.getReadableDatabase().rawQuery("select * from HiddenFilesTableName", null);
    }

    /**
     * String.valueOf turns a null argument into the text "null", so a null folder or type matches
     * only rows holding that literal text instead of failing.
     */
    public Cursor getHiddenFilesInFolder(String folderName, String type) {
        return this.getReadableDatabase().rawQuery("select * from HiddenFilesTableName where HiddenFilesType = ? and HiddenFilesFolderName = ?", new String[]{String.valueOf(type), String.valueOf(folderName)});
    }

    public Cursor getImageFolders() {
        return this.getReadableDatabase().rawQuery("select * from FoldersTableImages", null);
    }

    public Cursor getVideoFolders() {
        return this.getReadableDatabase().rawQuery("select * from FoldersTableVideos", null);
    }

    public Cursor getFileFolders() {
        return this.getReadableDatabase().rawQuery("select * from FoldersTableFiles", null);
    }

    /**
     * Removes every row whose new name matches.
     */
    public void deleteHiddenFile(String newName) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("HiddenFilesTableName", "HiddenFilesNewName = ? ", new String[]{newName});
    }

    /**
     * The id is the folder row's key as text; only the folder row goes, and hidden-file rows
     * naming that folder are left as they are.
     */
    public void deleteImageFolder(String id) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("FoldersTableImages", "FoldersTableImagesColumnID = ? ", new String[]{id});
    }

    public void deleteFileFolder(String id) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("FoldersTableFiles", "FoldersTableFilesColumnID = ? ", new String[]{id});
    }

    public void deleteVideoFolder(String id) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("FoldersTableVideos", "FoldersTableVideosColumnID = ? ", new String[]{id});
    }

    /**
     * Renames only the folder row; hidden files still carry the old name until
     * updateHiddenFilesFolder is called with the old and new names and the images type.
     */
    public void updateImageFolder(String id, String title) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableImagesName", title);
        database.update("FoldersTableImages", values, "FoldersTableImagesColumnID = ? ", new String[]{id});
    }

    public void updateFileFolder(String id, String title) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableFilesName", title);
        database.update("FoldersTableFiles", values, "FoldersTableFilesColumnID = ? ", new String[]{id});
    }

    /**
     * Moves every hidden-file row of the given type from oldFolder to newFolder. Example: renaming
     * image folder "Trip" to "Holiday" changes image rows in "Trip", while video rows in a "Trip"
     * folder keep their folder.
     */
    public void updateHiddenFilesFolder(String oldFolder, String newFolder, String type) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("HiddenFilesFolderName", newFolder);
        database.update("HiddenFilesTableName", values, "HiddenFilesFolderName = ? AND HiddenFilesType = ?", new String[]{oldFolder, type});
    }

    public void updateVideoFolder(String id, String title) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FoldersTableVideosName", title);
        database.update("FoldersTableVideos", values, "FoldersTableVideosColumnID = ? ", new String[]{id});
    }

    /**
     * Exact-match lookup: the first matching name is copied out, so the result is true when a row
     * matched and false when none did or the query threw.
     */
    public boolean containsImageFolder(String folderName) {
        SQLiteDatabase database = this.getReadableDatabase();
        String foundName = "";
        try {
            Cursor cursor = database.rawQuery("select FoldersTableImagesName from FoldersTableImages where FoldersTableImagesName=?", new String[]{folderName});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                foundName = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // foundName keeps its initial empty value when nothing matched.
        return !foundName.equals("");
    }

    /**
     * Same lookup as containsImageFolder, against the files-folder table.
     */
    public boolean containsFileFolder(String folderName) {
        SQLiteDatabase database = this.getReadableDatabase();
        String foundName = "";
        try {
            Cursor cursor = database.rawQuery("select FoldersTableFilesName from FoldersTableFiles where FoldersTableFilesName=?", new String[]{folderName});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                foundName = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !foundName.equals("");
    }

    /**
     * Same lookup as containsImageFolder, against the videos-folder table.
     */
    public boolean containsVideoFolder(String folderName) {
        SQLiteDatabase database = this.getReadableDatabase();
        String foundName = "";
        try {
            Cursor cursor = database.rawQuery("select FoldersTableVideosName from FoldersTableVideos where FoldersTableVideosName=?", new String[]{folderName});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                foundName = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !foundName.equals("");
    }

    /**
     * SQLite's default binary collation sorts case-sensitively, so "Zoo" comes before "apple".
     */
    public Cursor getAppLocks() {
        return this.getReadableDatabase().rawQuery("select * from AppLockTable ORDER BY AppLockColumnName ASC", null);
    }

    /**
     * No duplicate check: locking the same package twice adds two rows, and getAppLockIdByPackage
     * then returns only the first one.
     */
    public void insertAppLock(String name, String packageName) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("AppLockColumnName", name);
        values.put("AppLockColumnPackageName", packageName);
        database.insert("AppLockTable", null, values);
    }

    /**
     * Takes the id as text, in the form getAppLockIdByPackage returns it.
     */
    public void deleteAppLock(String id) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("AppLockTable", "AppLockColumnID = ? ", new String[]{id});
    }

    public Cursor getAlerts() {
        return this.getReadableDatabase().rawQuery("select * from AlertTable", null);
    }

    /**
     * Time and image are stored as the text passed in, with no parsing or checks.
     */
    public void insertAlert(String name, String time, String image) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("AlertAppName", name);
        values.put("AlertDateTime", time);
        values.put("AlertImage", image);
        database.insert("AlertTable", null, values);
    }

    /**
     * Removes every alert row.
     */
    public void clearAlerts() {
        SQLiteDatabase database = this.getReadableDatabase();
        database.delete("AlertTable", null, null);
    }

    /**
     * With AUTOINCREMENT, SQLite does not reuse ids after the table is cleared, so new locks keep
     * counting up from the highest id used before.
     */
    public void clearAppLocks() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("AppLockTable", null, null);
    }

    public void deleteAlert(String id) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("AlertTable", "AlertColumnID = ? ", new String[]{id});
    }

    /**
     * Returns the id of the first row locking this package, or an empty string when no row matches
     * or the query fails. Example: a package stored with id 7 gives "7", which deleteAppLock("7")
     * accepts.
     */
    public String getAppLockIdByPackage(String packageName) {
        String columnId = "";
        SQLiteDatabase database = this.getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery("select AppLockColumnID from AppLockTable where AppLockColumnPackageName=?", new String[]{packageName});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                columnId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnId;
    }

}
