/*
 * Static helpers for the app's storage, sharing and settings work. They cover paths, size text,
 * type checks, walking a saved storage tree, media index updates and share intents. The string,
 * int and tree-Uri reads all use one private preferences file named by
 * AppConstants.preferencesName. isInSavedRoot and findDocumentFile depend on a root path and a
 * tree Uri saved there beforehand. Sharing builds content Uris through the FileProvider whose
 * authority is the package name plus ".provider".
 */
package com.dev.applicationlock.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils {
    /**
     * Shows the message with a single OK button; the listener is empty because tapping an
     * AlertDialog button already dismisses it.
     */
    public static void showMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                })
                .show();
    }

    // Returns 1 when the path lies under the saved external storage root, else 0.
    public static int isInSavedRoot(Context context, String file) {
        // An empty default means no root was saved; without the emptiness test every path would
        // match, since any string starts with the empty prefix.
        String extStorage = FileUtils.getStringPref(context, AppConstants.extStorageNameKey, "");
        return !extStorage.equals("") && file.startsWith(extStorage) ? 1 : 0;
    }

    // Walks the path below the saved tree root, creating any missing folders on the way.
    public static DocumentFile findDocumentFile(String path, Context context) {
        DocumentFile result = null;
        try {
            // Counts the slashes, and the loop peels one segment per slash from the end. Example:
            // "/storage/card/A/B" has 4 slashes, giving [B, A, card, storage], which is reversed
            // to [storage, card, A, B].
            int count = path.length() - path.replaceAll("/", "").length();
            List<String> folders = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                folders.add(path.substring(path.lastIndexOf("/") + 1));
                path = path.substring(0, path.lastIndexOf("/"));
                Log.d("PARENT " + i, path);
            }
            Collections.reverse(folders);
            DocumentFile parent = DocumentFile.fromTreeUri(context, FileUtils.getSavedTreeUri(context));
            // A path of exactly two segments, such as "/storage/card", is the volume itself, so
            // the tree root is returned unchanged.
            if (folders.size() == 2) {
                return parent;
            }

            // Starts at index 2 because the first two segments name the volume, which the saved
            // tree Uri already stands for; in the example only A and then B are looked up or
            // created.
            for (int i = 2; i < folders.size(); i++) {
                // A null result means the walk is still at the tree root, so the first remaining
                // folder is found or created directly under parent.
                if (result == null) {
                    result = parent.findFile(folders.get(i));
                    if (result == null) {
                        parent.createDirectory(folders.get(i));
                        result = parent.findFile(folders.get(i));
                    }
                    continue;
                }

                DocumentFile child = result.findFile(folders.get(i));
                if (child == null) {
                    result.createDirectory(folders.get(i));
                    child = result.findFile(folders.get(i));
                }
                result = child;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    public static String getFileNameWithoutExtension(String file) {
        // The name must contain a dot after its last slash; otherwise the end index falls before
        // the start and substring throws.
        return file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
    }

    public static String formatSize(long bytes) {
        // Zero and negative sizes return "0" with no unit, since log10 is undefined or infinite
        // there.
        if (bytes <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Takes floor(log base 1024 of bytes) to pick the unit. Example: 1536 gives 1.058, so the
        // unit is "KB", and 1536 / 1024 = 1.5 formats as "1.5 KB".
        final int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Uses the same scaling as formatSize but puts no space before the unit and writes "kB".
     * Example: 2048 bytes gives "2kB"; a missing file gives "0 Bytes" and an empty one gives "0".
     */
    public static String formatFileSize(String fileName) {
        File file = new File(fileName);
        String result = "";
        if (file.exists()) {
            long length = file.length();
            if (length <= 0) return "0";
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            final int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
            result = new DecimalFormat("#,##0.#").format(length / Math.pow(1024, digitGroups)) + "" + units[digitGroups];
        } else {
            result = "0 Bytes";
        }
        return result;
    }

    public static String getFileName(String name) {
        // With no slash, lastIndexOf returns -1, so the whole string is returned.
        return name.substring(name.lastIndexOf("/") + 1);
    }

    /**
     * The path itself while nothing is there, else the first free "name (n).ext" in its folder, so
     * a hidden or restored file never replaces another one with the same name.
     */
    public static String getFreeFilePath(String path) {
        String name = getFileName(path);
        // Only a dot after the first character counts as an extension, so ".nomedia" gets its
        // number appended at the end.
        int dot = name.lastIndexOf(".") > 0 ? name.lastIndexOf(".") : name.length();
        String folder = path.substring(0, path.length() - name.length());
        // Each candidate is built from the original name, not the previous candidate. Example: if
        // "/a/photo.jpg" and "/a/photo (1).jpg" both exist, the loop stops at "/a/photo (2).jpg".
        for (int n = 1; new File(path).exists(); n++) {
            path = folder + name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
        }
        return path;
    }

    /**
     * Returns the tree Uri stored under extUriTreeKey, which findDocumentFile opens as its root.
     */
    public static Uri getSavedTreeUri(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        String treeUri = sp.getString(AppConstants.extUriTreeKey, "");
        return Uri.parse(treeUri);
    }

    public static boolean isAudioFile(String filePath) {
        // The suffix check is case-sensitive, so "song.MP3" is not treated as audio.
        return filePath.endsWith(".mp3") || filePath.endsWith(".aac") || filePath.endsWith(".amr") || filePath.endsWith(".ogg") || filePath.endsWith(".pcm");
    }

    public static boolean isImageFile(String path) {
        // Guesses the type only from the file extension; unknown extensions give null, which
        // counts as not an image.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network, for example in airplane mode, when this is null; a network
        // that exists but is not yet connected also gives false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isVideoFile(String path) {
        // Uses the same extension-based guess as isImageFile, matching the video type family
        // instead.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }

    public static String getStringPref(Context context, String key, String defValue) {
        // All these helpers share the file that getSavedTreeUri reads.
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    public static int getIntPref(Context context, String key, int defValue) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // later get sees the new value immediately.
        editor.apply();
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void scanMediaFile(Context context, String newPath) {
        // Before KitKat the whole external storage is rescanned through a media-mounted broadcast;
        // from KitKat on, only newPath is scanned, and the callback just logs the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } else {
            String[] paths = new String[]{newPath};
            MediaScannerConnection.scanFile(
                    context,
                    paths,
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    }
            );

        }
    }

    // Drops the MediaStore row of a file that was deleted or moved away from path.
    public static void removeFromMediaStore(Context context, String path) {
        // Deletes only rows whose stored DATA path equals the given path exactly.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    public static void shareImageFiles(Context context, ArrayList<File> files) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        intent.setType("image/jpeg");
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files)
            uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file));
        // Lets the receiving app read the content Uris for the duration of the share.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(intent);
    }

    /**
     * Same flow as shareImageFiles but takes path strings and turns each one into a File first.
     */
    public static void shareImagePaths(Context context, ArrayList<String> files) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        intent.setType("image/jpeg");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String file : files) {
            File file1 = new File(file);
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file1));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(intent);
    }

    public static void shareVideoPaths(Context context, ArrayList<String> files) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        // Every item is declared as "video/mp4", whatever its actual extension.
        intent.setType("video/mp4");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String file : files) {
            File file1 = new File(file);
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file1));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(intent);
    }

}
