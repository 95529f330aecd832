/*
 * Builds a two-column grid of folders from a MediaStore query that is rerun on every resume. Rows
 * arrive newest first and are grouped by parent directory, so the first file seen for a folder
 * becomes its thumbnail. The three protected fields choose the collection queried, the error
 * drawable and the screen opened on a tap. A subclass constructor can replace them before
 * onCreate, as the video screen does. The reload replaces folders with a new list; the adapter and
 * click listener read the field on every call, so they see the new list.
 */
package com.dev.applicationlock.vault.images;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;
import com.dev.applicationlock.model.MediaItem;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Lists the device's image folders from the MediaStore. Picking one opens
 * Activity_Images_Gallery_Images with FOLDER_NAME (the vault folder this screen was started with)
 * and FOLDER_PATH (the chosen folder). Activity_Videos_Gallery_Folders does the same for videos.
 */
public class Activity_Images_Gallery_Folders extends BaseActivity {
    /**
     * mediaUri is read in onResume, placeholder in getView and galleryScreen in the click
     * listener. All of these run after construction, so values set in a subclass constructor take
     * effect.
     */
    protected Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    protected int placeholder = R.drawable.ic_image_placeholder;
    protected Class<?> galleryScreen = Activity_Images_Gallery_Images.class;
    String folderName = "";
    /**
     * A pixel width of 100 is used until onCreate computes the real column width.
     */
    int columnWidth = 100;
    /**
     * One item per folder: MediaItem(bucket name, folder path, newest file, "").
     */
    ArrayList<MediaItem> folders = new ArrayList<>();

    /**
     * getItem returns null and getItemId returns 0, so callers must index folders by position
     * directly, as the click listener does.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.vault_fragment_images_folder_list_items, parent, false);
            }
            // Forces each cell to a square of columnWidth pixels, whatever size the row layout
            // declares.
            convertView.getLayoutParams().width = columnWidth;
            convertView.getLayoutParams().height = columnWidth;
            ((TextView) convertView.findViewById(R.id.textViewFolderName)).setText(folders.get(position).getName());
            ((TextView) convertView.findViewById(R.id.textViewFolderItemCount)).setText(folders.get(position).getPath());
            ImageView imageView = convertView.findViewById(R.id.imageView1);
            // The newest file in the folder is loaded as the thumbnail. If loading fails, the
            // screen's placeholder drawable is shown instead.
            Glide.with(convertView.getContext()).load(new File(folders.get(position).getThumbnail()))
                    .centerCrop().error(placeholder).into(imageView);
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vault_fragment_images);
        // Passed on unchanged to the next screen; if the extra is missing, it is null.
        folderName = getIntent().getStringExtra("FOLDER_NAME");
        findViewById(R.id.fab).setVisibility(View.GONE);
        GridView gridView = findViewById(R.id.gridView1);
        // Two columns with 10 dp gaps, as in the vault's own folder grid.
        columnWidth = (ApplicationOwnGallery.displaySize.x - 3 * ApplicationOwnGallery.dpToPx(10.0F)) / 2;
        gridView.setColumnWidth(columnWidth);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(Activity_Images_Gallery_Folders.this, galleryScreen);
                intent.putExtra("FOLDER_NAME", folderName);
                intent.putExtra("FOLDER_PATH", folders.get(position).getPath());
                startActivity(intent);
            }
        });
    }

    /**
     * Reloads on every resume, since files hidden in the gallery screen leave their folder.
     */
    @Override
    public void onResume() {
        super.onResume();
        // paths mirrors the folder paths already added and is used only for de-duplication.
        // contains is a linear scan, so the cost grows with the square of the folder count.
        folders = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = getContentResolver().query(mediaUri,
                new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor leaves the list empty, so the grid shows no folders.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns follow the projection order: index 0 is the bucket name and index 1 is
                // the file path.
                String file = cursor.getString(1);
                // The folder path has no trailing "/", as the gallery screen compares it with equals.
                String path = file.substring(0, file.lastIndexOf("/"));
                if (!paths.contains(path)) {
                    paths.add(path);
                    folders.add(new MediaItem(cursor.getString(0), path, file, ""));
                }
            }
            cursor.close();
        }
        // Needed after replacing the list, so the grid re-reads the count and redraws its cells.
        adapter.notifyDataSetChanged();
    }
}
