/*
 * Reuses the image folder screen. Its constructor runs after the base class field initializers, so
 * replacing the three protected fields switches the query, the error drawable and the next screen
 * to their video versions.
 */
package com.dev.applicationlock.vault.videos;

import android.provider.MediaStore;

import com.dev.applicationlock.R;
import com.dev.applicationlock.vault.images.Activity_Images_Gallery_Folders;

/**
 * Lists the device's video folders from the MediaStore. Picking one opens
 * Activity_Videos_Gallery_Videos with FOLDER_NAME (the vault folder this screen was started with)
 * and FOLDER_PATH (the chosen folder).
 */
public class Activity_Videos_Gallery_Folders extends Activity_Images_Gallery_Folders {
    public Activity_Videos_Gallery_Folders() {
        // The projection in onResume still uses the image column constants; only the collection
        // URI changes.
        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        placeholder = R.drawable.ic_video_placeholder;
        galleryScreen = Activity_Videos_Gallery_Videos.class;
    }
}
