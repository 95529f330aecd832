/*
 * Shows a grid of the device's videos whose parent directory equals the folder path passed in the
 * intent, and lets the user select some of them to hide, delete or share. On every resume,
 * LoadVideosTask queries MediaStore off the UI thread and swaps in a new videoPaths list, which
 * the shared adapter reads. selectedPaths holds the chosen paths, and selectionMode decides
 * whether tapping an item toggles its selection or opens the single-video screen. Hiding moves
 * files by rename or by copy, depending on storageMode, and records them in AppLockDatabase;
 * deleting removes the files and their MediaStore entries. When such an operation fails, a
 * tutorial dialog can ask for a document tree, and onActivityResult saves it and replays the work
 * through moveSelectedWithPermission.
 */
package com.dev.applicationlock.vault.videos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Videos_Gallery_Videos extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Both come from the intent extras; folderPath is compared exactly against the parent
	 * directory of each MediaStore path, and folderName is stored with every hidden file.
	 */
	String folderPath = "", folderName = "";
	
	/**
	 * The list the adapter and click handlers index into. LoadVideosTask replaces the whole
	 * reference after each load, and it only shrinks after a hide or delete.
	 */
	ArrayList<String> videoPaths = new ArrayList<>();
	/**
	 * Holds paths from videoPaths, matched by string equality. Select-all and a finished hide
	 * replace the reference with a new list; a finished delete and leaving selection mode clear it
	 * in place.
	 */
	ArrayList<String> selectedPaths = new ArrayList<>();
	
	/**
	 * Result of FileUtils.isInSavedRoot for folderPath. HideVideosTask renames into the app's
	 * hidden folder for 0, moves into the directory saved under extStoragePathKey for 1, and fails
	 * every file for any other value.
	 */
	int storageMode = 0;
	
	// Tells moveSelectedWithPermission whether tree access was asked for after a failed delete,
	// which it then retries, or after a failed hide.
	boolean retryDelete = false;

	/**
	 * While true, an item click toggles its selection instead of opening the video, the top and
	 * bottom bars are visible, and the long-press listener is detached.
	 */
	boolean selectionMode = false;
	
	GridView gridView;
	
	/**
	 * The first item of menu_edit. It stays null until onCreateOptionsMenu runs, which is why
	 * every use checks it first.
	 */
	MenuItem editMenuItem;
	
	LinearLayout hideLayout, deleteLayout, shareLayout;

	LinearLayout topLayout, bottomMenu;

	ImageView hideIcon, deleteIcon, shareIcon, selectAllIcon;
	
	AppLockDatabase storageHelper;
	
	TextView selectionText;
	
	SharedPreferences prefs;

	AdView adView;
	
	/**
	 * Pixel side of each square grid cell. It is replaced in onCreate by the computed column width
	 * before the adapter is attached.
	 */
	int thumbnailSize = 100;

	/**
	 * Read from preferences under selectedAppNumberKey and mapped to a style in applyTheme.
	 */
	int themeIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);

		themeIndex = prefs.getInt(AppConstants.selectedAppNumberKey, 0);

		// setTheme only affects views inflated afterwards, so the theme is applied before
		// setContentView.
		applyTheme();
		
		setContentView(R.layout.vault_activity_images_gallery_images);

		if(getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			folderName = bundle.getString("FOLDER_NAME");
			folderPath = bundle.getString("FOLDER_PATH");
			
			// An empty path keeps the contains check and FileUtils.isInSavedRoot from receiving
			// null.
			if(folderPath == null)
				folderPath = "";
			
			// The title becomes the last path segment; for example, "/storage/emulated/0/Movies"
			// gives "Movies". A path without a slash keeps the default title.
			if(folderPath.contains("/"))
				setTitle(folderPath.substring(folderPath.lastIndexOf("/") + 1));
		}
		
		storageHelper = new AppLockDatabase(this);
		
		// Computed once here for hiding; DeleteVideosTask computes its own copy in onPreExecute.
		storageMode = FileUtils.isInSavedRoot(this, folderPath);
		
		gridView = findViewById(R.id.gridView1);
		
		int width = 0;
		
		// The screen width is shared by 5 columns on large or xlarge screens and by 3 otherwise,
		// after subtracting columns + 1 gaps of 1 dp. For example, on a 1080 px screen where
		// dpToPx(1) is 3, (1080 - 4 * 3) / 3 = 356 px.
		if(isTablet(this))
			width = (ApplicationOwnGallery.displaySize.x - (5 + 1) * ApplicationOwnGallery.dpToPx(1)) / 5;
		else
			width = (ApplicationOwnGallery.displaySize.x - (3 + 1) * ApplicationOwnGallery.dpToPx(1)) / 3;
		
		thumbnailSize = width;
		
		gridView.setColumnWidth(width);	//Column Width
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        	{
        		// In selection mode a tap adds or removes the path, refreshes the counter and
        		// select-all icon, and redraws so the check overlays follow.
        		if(selectionMode)
        		{
        			if(selectedPaths.contains(videoPaths.get(position)))
	        		{
        				selectedPaths.remove(videoPaths.get(position));
	        		}
	        		else
	        		{
	        			selectedPaths.add(videoPaths.get(position));
	        		}
        			
        			selectionText.setText("Select Videos(" + selectedPaths.size() + "/" + videoPaths.size() + ")");
        			
        			// The select-all icon shows checked only when every listed video is selected.
        			if(selectedPaths.size() == videoPaths.size())
						selectAllIcon.setImageResource(R.drawable.ic_check);
        			else
						selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        			
        			adapter.notifyDataSetChanged();
        		}
        		else
        		{
        			// Outside selection mode the tapped position and both folder extras are handed
        			// to the single-video screen.
        			Intent intent = new Intent(Activity_Videos_Gallery_Videos.this, Activity_Videos_Gallery_Videos_Single.class);
        			intent.putExtra("POSITION", position);
        			intent.putExtra("FOLDER_NAME", folderName);
        			intent.putExtra("FOLDER_PATH", folderPath);
        			startActivity(intent);
        		}
        	}
        });
		
		// A long press enters selection mode. The listener is removed while selecting and restored
		// by onBackPressed.
		gridView.setOnItemLongClickListener(this);
		
		topLayout = findViewById(R.id.layTop);
		topLayout.setVisibility(View.GONE);
		
		bottomMenu = findViewById(R.id.layBottomMenu);

		int selectedColor = prefs.getInt(AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));

		bottomMenu.setBackgroundColor(selectedColor);
		bottomMenu.setVisibility(View.GONE);
		
		hideLayout = findViewById(R.id.layHide);
		hideLayout.setOnClickListener(this);
		
		deleteLayout = findViewById(R.id.layDelete);
		deleteLayout.setOnClickListener(this);
		
		shareLayout = findViewById(R.id.layShare);
		shareLayout.setOnClickListener(this);

		
		selectionText = findViewById(R.id.textViewSelectImages);
		
		selectAllIcon = findViewById(R.id.imageViewSelectAll);
		selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		
		hideIcon = findViewById(R.id.imageViewHide);
		deleteIcon = findViewById(R.id.imageViewDelete);
		shareIcon = findViewById(R.id.imageViewShare);
		
		hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		
		selectAllIcon.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
        	{
        		// Select-all works as a toggle decided by comparing sizes. When everything is
        		// selected it clears the selection; otherwise it copies all of videoPaths. With an
        		// empty list both sizes are 0, so it takes the clearing branch and shows the
        		// unchecked icon.
        		if(selectedPaths.size() == videoPaths.size())
        		{
        			selectedPaths = new ArrayList<>();
        			selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        		}
        		else
        		{
        			if(selectedPaths.size() == 0)
        				selectedPaths = new ArrayList<>(videoPaths);
        			else
        				selectedPaths = new ArrayList<>(videoPaths);
        			
        			selectAllIcon.setImageResource(R.drawable.ic_check);
        		}
        		
        		selectionText.setText("Select Videos(" + selectedPaths.size() + "/" + videoPaths.size() + ")");
        		
        		adapter.notifyDataSetChanged();
        	}
        });
		
		//Ads
		if(FileUtils.isNetworkAvailable(this))
		{
			// Ads load only when the network is up and no pro purchase is stored, with an empty
			// string meaning none.
			if(FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals(""))
			{
				//Banner Ad
				loadBannerAd();
			}
		}
	}

	/**
	 * Only the screen-size bits of screenLayout are compared, so the result depends on the size
	 * class alone, not on density or orientation.
	 */
	private boolean isTablet(Context context)
	{
		// Both xlarge and large screens get 5 columns.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    
		return (xlarge || large);
	}

	/**
	 * getItem and getItemId return placeholders; the click handlers and getView index videoPaths
	 * directly by position.
	 */
	private BaseAdapter adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			return videoPaths.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final View view;

			// A recycled convertView is reused, so every visual state below must be set for both
			// branches and never left from the previous item.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
			}
			else
			{
				view = convertView;
			}

			// Forces the cell to a square of thumbnailSize, matching the column width set on the
			// grid.
			ViewGroup.LayoutParams layParams = view.getLayoutParams();
			layParams.width = layParams.height = thumbnailSize;

			view.setLayoutParams(layParams);

			ImageView selected_icon = view.findViewById(R.id.imageView2);
			ImageView selected_image = view.findViewById(R.id.checkBox1);

			ImageView play_icon = view.findViewById(R.id.imageViewPlay);
			play_icon.setVisibility(View.VISIBLE);

			// Both the tick icon and its overlay are shown only for selected paths and hidden
			// otherwise, so recycled cells don't keep a stale tick.
			if(selectedPaths.contains(videoPaths.get(position)))
			{
				selected_icon.setVisibility(View.VISIBLE);
				selected_image.setVisibility(View.VISIBLE);
			}
			else
			{
				selected_icon.setVisibility(View.GONE);
				selected_image.setVisibility(View.GONE);
			}

			ImageView imageView = view.findViewById(R.id.imageView1);

			try
			{
				String videoPath = videoPaths.get(position);
				File videoFile = new File(videoPath);

				// Glide decodes a thumbnail frame from the video file. It shows the grey
				// placeholder while loading and the video placeholder if decoding fails.
				Glide.with(view.getContext())
						.load(videoFile)
						.centerCrop()
						.placeholder(R.drawable.ic_placeholder_grey)
						.error(R.drawable.ic_video_placeholder)
						.into(imageView);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return view;
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		
		// Kept so selection mode can hide the edit action and onBackPressed can show it again.
		editMenuItem = menu.getItem(0);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_edit:
			// The edit action enters selection mode with nothing selected, unlike a long press,
			// which preselects the pressed video.
			if(selectionMode == false)
			{
				selectionMode = true;
				bottomMenu.setVisibility(View.VISIBLE);
				
				topLayout.setVisibility(View.VISIBLE);
				
				gridView.setOnItemLongClickListener(null);

				if(getSupportActionBar() != null)
					getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
				
				if(editMenuItem != null)
					editMenuItem.setVisible(false);
				
				selectionText.setText("Select Videos(" + selectedPaths.size() + "/" + videoPaths.size() + ")");
				selectAllIcon.setImageResource(R.drawable.ic_uncheck);
			}
			
			return true;
		// Home acts as the close button while selecting, because onBackPressed leaves selection
		// mode before it would finish.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(selectionMode == true)
		{
			selectionMode = false;
			bottomMenu.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		}
		else
		{
			// The long-pressed video becomes the first selection, so the counter starts at 1.
			selectedPaths.add(videoPaths.get(position));
			adapter.notifyDataSetChanged();
			selectionMode = true;
			bottomMenu.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			gridView.setOnItemLongClickListener(null);
			if(getSupportActionBar() != null)
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
			
			if(editMenuItem != null)
				editMenuItem.setVisible(false);
			
			selectionText.setText("Select Videos(" + selectedPaths.size() + "/" + videoPaths.size() + ")");
		}
		
		// The press is consumed, so no item click follows on release to toggle the video off again.
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Leaving selection mode clears the selection, hides both bars, restores the long-press
		// listener and back arrow, and shows the edit action again.
		if(selectionMode)
		{
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
			selectionMode = false;
			bottomMenu.setVisibility(View.GONE);
			
			topLayout.setVisibility(View.GONE);
			
			gridView.setOnItemLongClickListener(this);
			if(getSupportActionBar() != null)
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			
			if(editMenuItem != null)
				editMenuItem.setVisible(true);
		}
		else
		{
			finish();
		}
		
		// An empty list closes the screen even when back only left selection mode. This is how a
		// hide or delete that empties the folder ends.
		if(videoPaths.size() == 0)
			finish();
	}

	/**
	 * Rebuilds the folder's video list in the background while a non-cancelable progress dialog
	 * blocks interaction.
	 */
	private class LoadVideosTask extends AsyncTask<String, String, String>
	{
		ProgressDialog progressDialog;
		
		ContentResolver cr;
		
		ArrayList<String> loadedPaths = new ArrayList<>();
		
		@Override
		protected String doInBackground(String... params)
		{
			// The list is rebuilt on every resume, so changes made on other screens show up on
			// return. The adapter reads videoPaths, so the new list replaces it in onPostExecute.
			
			cr = getContentResolver();
			
			// Only DATA is read below; the other columns are fetched but unused by this loop.
			final String[] projection = {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.TITLE,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.MIME_TYPE, 
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DATE_MODIFIED
			};

			String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

			// The query has no selection, so it returns every external video, newest modification
			// first. The folder filtering happens in the loop, which keeps that order.
			Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					null,
					null,
					sortOrder);

			//Collect the videos of this folder
			if(cursor != null && cursor.moveToFirst())
			{
				do
				{
					// Images.Media.DATA and Video.Media.DATA both come from MediaColumns and name
					// the same column.
					final String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					
					// The parent directory is everything before the last slash. For example,
					// "/storage/emulated/0/Movies/a.mp4" gives "/storage/emulated/0/Movies", so
					// videos in subfolders are excluded.
					String categoryDir = data.substring(0, data.lastIndexOf("/"));
					
					if(categoryDir.equals(folderPath))
						loadedPaths.add(data);
					
				} while(cursor.moveToNext());
			}

			if(cursor != null)
				cursor.close();

			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Swapping the reference on the UI thread means the adapter never sees the list while
			// the background thread is still filling it.
			videoPaths = loadedPaths;
			
			// The adapter is attached on the first load; later loads only notify it.
			if(gridView.getAdapter() == null)
				gridView.setAdapter(adapter);
			else
				adapter.notifyDataSetChanged();

			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			// A folder with no videos closes the screen.
			if(videoPaths.size() == 0)
				finish();
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos.this);
			
			progressDialog.setMessage("Please wait..");
			
			progressDialog.setCancelable(false);
			
			progressDialog.show();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if(adView != null)
			adView.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		new LoadVideosTask().execute();
		
		if(adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(adView != null)
			adView.destroy();
	}

	/**
	 * Deletes every selected file, falling back to the document tree when the folder lies in the
	 * saved root and a plain delete fails.
	 */
	private class DeleteVideosTask extends AsyncTask<String, String, Boolean>
	{
		ProgressDialog progressDialog;

		/**
		 * Set from FileUtils.isInSavedRoot in onPreExecute; 0 means plain File deletion only.
		 */
		int usesDocumentTree = 0;

		DocumentFile documentFile;
		
		/**
		 * Collected in the background and removed from videoPaths in onPostExecute on the UI
		 * thread.
		 */
		ArrayList<String> deletedPaths = new ArrayList<>();
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean isDeleted = false;
			
			for(int i = 0; i < selectedPaths.size(); i++)
			{
				String pathStr = selectedPaths.get(i);
				
				String displayName = FileUtils.getFileName(pathStr);

				if(usesDocumentTree == 0)
				{
					//Delete the file from device
					File file = new File(pathStr);
					isDeleted = file.delete();
				}
				else
				{
					File file = new File(pathStr);

					isDeleted = file.delete();

					if(!isDeleted)
					{
						// The tree lookup runs only for files whose plain delete failed. It is
						// kept in the field so onPostExecute can tell whether any tree was found.
						documentFile = FileUtils.findDocumentFile(folderPath, Activity_Videos_Gallery_Videos.this);

						if(documentFile != null)
						{
							// The file is looked up in the tree by its display name.
							DocumentFile deleteDocFile = documentFile.findFile(displayName);

							if(deleteDocFile != null)
								isDeleted = deleteDocFile.delete();
						}
					}
				}
				
				// Only successfully deleted files lose their MediaStore entry and leave the grid.
				if(isDeleted)
				{
					//Delete the entry from MediaStore
					FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos.this, pathStr);
					
					deletedPaths.add(pathStr);
				}
			}
			
			// Only the last file's outcome is returned. For example, with three selected files
			// where the first two are deleted and the third fails, it returns false, yet the first
			// two still disappear from the grid.
			return isDeleted;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// The deleted paths leave the adapter's list here, on the UI thread.
			videoPaths.removeAll(deletedPaths);
			adapter.notifyDataSetChanged();

			// On success the selection is cleared, and onBackPressed leaves selection mode, or the
			// screen finishes if nothing remains.
			if(result)
			{
				selectedPaths.clear();
				adapter.notifyDataSetChanged();

				if(videoPaths.size() == 0)
					finish();
				else
					onBackPressed();
			}
			else
			{
				// The tutorial appears only when no tree was found and none is saved. retryDelete
				// = true makes the later moveSelectedWithPermission delete without copying. The
				// selection is kept so the retry covers the same files.
				if(documentFile == null && FileUtils.getStringPref(Activity_Videos_Gallery_Videos.this, AppConstants.extUriTreeKey, "").equals(""))
				{
					retryDelete = true;
					showWriteAccessTutorial();
				}
				
				Toast.makeText(Activity_Videos_Gallery_Videos.this, "Unable to delete", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos.this);
			progressDialog.setTitle("Deleting videos");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// Decided on the UI thread before doInBackground starts.
			usesDocumentTree = FileUtils.isInSavedRoot(Activity_Videos_Gallery_Videos.this, folderPath);
		}
	}

	private void confirmDelete()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete video");
		builder.setMessage("Are you sure you want to delete selected videos?");
		
		// Deletion starts only from the positive button; the negative button just lets the dialog
		// close.
		builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new DeleteVideosTask().execute();
			}
		});
		
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
		
		builder.show();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.layHide:
				// For users without the pro purchase who are online, an interstitial starts
				// loading, but hiding begins at once without waiting for the ad.
				if(FileUtils.isNetworkAvailable(this))
				{
					if(FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals(""))
					{
						loadInterstitialAd();
					}
				}
				
				hideSelected();
				break;
			case R.id.layDelete:
				confirmDelete();
				break;
			case R.id.layShare:
				shareSelected();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Moves every selected file to a hidden location, shows byte and file-count progress in a
	 * custom dialog, and records each success in the database.
	 */
	private class HideVideosTask extends AsyncTask<String, String, Boolean>
	{
		Dialog loadingDialog;
		
		DonutProgress donutProgress;
		
		/**
		 * totalSize is summed in onPreExecute; byteTransferred grows in doInBackground and is
		 * reported through onProgressUpdate.
		 */
		long totalSize = 0, byteTransferred = 0;
		
		TextView titleText, subText, countText;

		/**
		 * Time of the last progress publish during a copy, used to throttle updates.
		 */
		long lastUpdateTime = 0;
		
		/**
		 * Found only in mode 1 when a tree URI is saved, and used to delete a copied source that
		 * File.delete could not remove.
		 */
		DocumentFile documentFile = null;
		
		/**
		 * Paths hidden successfully, removed from videoPaths in onPostExecute.
		 */
		ArrayList<String> hiddenPaths = new ArrayList<>();

		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean isDeleted = false;

			for(int i = 0; i < selectedPaths.size(); i++)
			{
				String pathStr = selectedPaths.get(i);

				String fileName = FileUtils.getFileName(pathStr);
				
				String filePath = "";
				
				// In mode 0, progress counts the whole file before the rename is tried. If
				// renameTo fails, nothing else is attempted and the file stays in place.
				if(storageMode == 0)
				{
					//Move the file into internal storage
					File inputFile = new File(pathStr);
					
					byteTransferred += inputFile.length();
					
					String[] strArr = new String[3];
					strArr[0] = String.valueOf(i + 1);
					strArr[1] = String.valueOf(totalSize);
					strArr[2] = String.valueOf(byteTransferred);
					
					publishProgress(strArr);
					
					String videoDirPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.appFolderName + "/" + AppConstants.hiddenFolderName + "/" + AppConstants.hiddenFileSuffix;
					
					// The returned path is both the rename target and the new path stored in the
					// database.
					filePath = FileUtils.getFreeFilePath(videoDirPath + "/" + fileName);
					
					File outputFile = new File(filePath);
					isDeleted = inputFile.renameTo(outputFile);
				}
				else if(storageMode == 1)
				{
					//Move the file within external storage
					String extDirPath = prefs.getString(AppConstants.extStoragePathKey, "");
					
					filePath = FileUtils.getFreeFilePath(extDirPath + "/" + fileName);
					
					File outputFile = new File(filePath);
					
					File inputFile = new File(pathStr);

					// Mode 1 tries a rename first; only when it succeeds is the whole file added
					// to the progress at once.
					isDeleted = inputFile.renameTo(outputFile);
					boolean copied = false;
					
					if(isDeleted)
					{
						byteTransferred += outputFile.length();
						
						String[] strArr = new String[3];
						strArr[0] = String.valueOf(i + 1);
						strArr[1] = String.valueOf(totalSize);
						strArr[2] = String.valueOf(byteTransferred);
						
						publishProgress(strArr);
					}
					else
					{
						// When the rename fails, the file is copied in 8192-byte chunks, and the
						// source is deleted only after the copy completes.
						final int BUFFER_SIZE = 8192;
						byte[] data = new byte[BUFFER_SIZE];
						//Rename failed, copy the file instead
						try(InputStream inputStream = new FileInputStream(inputFile); // Reading input file
							OutputStream outputStream = new FileOutputStream(outputFile)) //Getting output stream of file
						{
							int len;

							while((len = inputStream.read(data)) > 0)
							{
								outputStream.write(data, 0, len); //Writing output file to the location
								
								byteTransferred += len;
								
								long currentTime = System.currentTimeMillis();
								
								// Progress is published at most once per
								// AppConstants.progressUpdateInterval milliseconds, so the UI thread isn't
								// flooded with updates.
								if(currentTime - lastUpdateTime > AppConstants.progressUpdateInterval)
								{
									lastUpdateTime = currentTime;

									String[] strArr = new String[3];
									strArr[0] = String.valueOf(i + 1);
									strArr[1] = String.valueOf(totalSize);
									strArr[2] = String.valueOf(byteTransferred);
									
									publishProgress(strArr);
								}
							}

							inputStream.close(); // Closing input stream
							outputStream.close(); // Closing output stream
							copied = true;

							//Delete the file from device
							File videoFile = new File(pathStr);
							// If File.delete fails, the source may still be removed through the
							// document tree below.
							isDeleted = videoFile.delete();

						} catch (IOException e){
							// A failed copy removes the partial output, and copied stays false, so
							// the source is left untouched.
							outputFile.delete();
							e.printStackTrace();
						}
					}

					// The document tree is used only when onPreExecute obtained it, in mode 1 with
					// a saved tree URI, and only after a full copy, so the source is never deleted
					// without one.
					if(!isDeleted && copied && documentFile != null)
					{
						DocumentFile deleteDocFile = documentFile.findFile(FileUtils.getFileName(pathStr));

						if(deleteDocFile != null)
							isDeleted = deleteDocFile.delete();
					}
				}
				else
				{
					// A storageMode other than 0 or 1 counts every file as failed.
					isDeleted = false;
				}
				
				// Each success removes the MediaStore entry and stores the original path, the new
				// path, the folder name and the videos category.
				if(isDeleted)
				{
					//Delete the entry from MediaStore
					FileUtils.removeFromMediaStore(Activity_Videos_Gallery_Videos.this, pathStr);
					
					//Add entry in database
					storageHelper.insertHiddenFile(pathStr, filePath, folderName, AppConstants.videosFolderName);
					
					//Removed from videoPaths in onPostExecute, as the adapter reads it
					hiddenPaths.add(pathStr);
				}
			}
			
			// Like deletion, only the last file's result is returned.
			return isDeleted;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			videoPaths.removeAll(hiddenPaths);
			adapter.notifyDataSetChanged();
			
			// In mode 1 a failed last file keeps the selection and asks for a tree with
			// retryDelete = false, so the retry copies before deleting. Every other outcome clears
			// the selection and leaves selection mode or closes the screen.
			if(storageMode == 1 && !result)
			{
				retryDelete = false;
				showWriteAccessTutorial();
			}
			else
			{
				selectedPaths = new ArrayList<>();
				adapter.notifyDataSetChanged();
				
				if(videoPaths.size() == 0)
					finish();
				else
					onBackPressed();
			}
			
			if(loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
		}
		
		@Override
		protected void onProgressUpdate(String... progress)
		{
			try
			{
				String numberOfFilesStr = progress[0];
				String totalSizeStr = FileUtils.formatSize(Long.parseLong(progress[1]));
				String transferredSizeStr = FileUtils.formatSize(Long.parseLong(progress[2]));
				
				// The percentage is transferred * 100 / total; for example, 50 MB of 200 MB gives
				// 25. A total of 0 throws ArithmeticException, which the catch absorbs, leaving
				// the dialog unchanged.
				int copyProgress = (int) (Long.parseLong(progress[2]) * 100 / Long.parseLong(progress[1]));
				
				donutProgress.setProgress(copyProgress);
				
				subText.setText(transferredSizeStr + "/" + totalSizeStr);
				// The file number is one-based, from i + 1 in doInBackground, shown against the
				// selection size.
				countText.setText(numberOfFilesStr + "/" + selectedPaths.size());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			loadingDialog = new Dialog(Activity_Videos_Gallery_Videos.this);
			loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loadingDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			loadingDialog.setCancelable(false);
			
			donutProgress = loadingDialog.findViewById(R.id.donut_progress);
			
			titleText = loadingDialog.findViewById(R.id.textViewTitle);
			subText = loadingDialog.findViewById(R.id.textViewSubText);
			countText = loadingDialog.findViewById(R.id.textViewNumberOfFiles);
			
			// Sizes are summed before the work starts; File.length gives 0 for a missing file.
			totalSize = 0;
			
			for(int i = 0; i < selectedPaths.size(); i++)
			{
				File file = new File(selectedPaths.get(i));
				long length = file.length();
				
				totalSize += length;
			}
			
			donutProgress.setMax(100);
			
			subText.setText("0 KB/" + FileUtils.formatSize(totalSize));
			countText.setText("1/" + selectedPaths.size());
			
			donutProgress.setProgress(0);
			
			loadingDialog.show();

			//Check if Document Tree URI has been saved in preferences
			String extUri = FileUtils.getStringPref(Activity_Videos_Gallery_Videos.this, AppConstants.extUriTreeKey, "");

			// The tree is looked up on the UI thread before doInBackground runs, only for mode 1
			// with a saved URI.
			if(storageMode == 1 && !extUri.equals(""))
			{
				documentFile = FileUtils.findDocumentFile(folderPath, Activity_Videos_Gallery_Videos.this);
			}
		}
	}
	
	private void hideSelected()
	{
		// An empty selection only shows a toast; no task or dialog starts.
		if(selectedPaths.size() == 0)
			Toast.makeText(this, "No videos selected", Toast.LENGTH_SHORT).show();
		else
			new HideVideosTask().execute();
	}
	
	private void shareSelected()
	{
		FileUtils.shareVideoPaths(this, selectedPaths);
	}

	private void loadBannerAd()
	{
		// The banner stays as laid out until an ad loads, then becomes visible.
		adView = findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();

				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Holds a loaded interstitial until it is shown, and is null otherwise.
	 */
	private InterstitialAd interstitialAd;

	private void loadInterstitialAd()
	{
		AdRequest adRequest = new AdRequest.Builder().build();

		// A loaded ad is shown immediately, so it appears over whatever the screen shows at that
		// moment.
		InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback()
		{
			@Override
			public void onAdLoaded(@NonNull InterstitialAd ad)
			{
				// The interstitialAd reference will be null until
				// an ad is loaded.
				interstitialAd = ad;

				showInterstitialAd();
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
			{
				// Handle the error
				Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
				interstitialAd = null;
			}
		});
	}

	private void showInterstitialAd()
	{
		if(interstitialAd != null)
		{
			interstitialAd.show(this);

			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
			{
				@Override
				public void onAdDismissedFullScreenContent()
				{

				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError)
				{

				}

				@Override
				public void onAdShowedFullScreenContent()
				{
					// Called when ad is shown.
					// Set the ad reference to null so you don't show the ad a second time.
					interstitialAd = null;
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);

		// 42 is the request code sent by showWriteAccessTutorial, so only the tree picker's result
		// is handled here.
		if(resultCode == Activity.RESULT_OK && requestCode == 42)
		{
			boolean validDirectory = false;

			// Get Uri from Storage Access Framework.
			Uri treeUri = resultData.getData();

			if(treeUri != null)
			{
				int takeFlags = resultData.getFlags();
				// Only the read and write grant bits of the returned flags are kept for persisting
				// the permission.
				takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// Persist permission for future use
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

				DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
				if(documentFile != null)
				{
					// A tree is accepted only if it contains an entry named "Android". Otherwise
					// nothing is saved and the toast asks for the card's root.
					if(documentFile.findFile("Android") != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(AppConstants.extUriTreeKey, treeUri.toString());
						editor.apply();

						// The retry's result decides the toast, so a failed last file also reports
						// an invalid directory even though the URI was saved.
						validDirectory = moveSelectedWithPermission();
					}
				}
			}

			if(!validDirectory)
			{
				Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Copies each selected file to its hidden path (unless a delete is retried), removes the
	 * original through the document tree for folderPath and records it as hidden (for a hide). It
	 * returns the outcome of the last file only.
	 */
	private boolean moveSelectedWithPermission()
	{
		boolean isDeleted = false;
		try
		{
			// If no tree is found for folderPath, nothing is touched, selection mode stays on, and
			// false is returned.
			DocumentFile documentFile = FileUtils.findDocumentFile(folderPath, this);
			if (documentFile != null)
			{
				for(int i = 0; i < selectedPaths.size(); i++)
				{
					String pathStr = selectedPaths.get(i);

					// Files are matched in the tree by name, so a file no longer in the folder is
					// skipped and counts as failed.
					DocumentFile deleteDocFile = documentFile.findFile(FileUtils.getFileName(pathStr));

					if (deleteDocFile != null)
					{
						String fileName = FileUtils.getFileName(pathStr);
						
						// The destination is built from the extStoragePathKey directory.
						String extDirPath = prefs.getString(AppConstants.extStoragePathKey, "");
						
						String filePath = FileUtils.getFreeFilePath(extDirPath + "/" + fileName);
						
						// For a hide, the original is deleted only after a full copy at filePath,
						// so a failed copy leaves it in place.
						boolean copied = retryDelete;
						if(!retryDelete)
						{
							try(InputStream inputStream = new FileInputStream(pathStr);
								OutputStream outputStream = new FileOutputStream(filePath))
							{
								byte[] data = new byte[8192];
								int len;
								while((len = inputStream.read(data)) > 0)
									outputStream.write(data, 0, len);
								copied = true;
							}
							catch (IOException e)
							{
								new File(filePath).delete();
								e.printStackTrace();
							}
						}
						
						// The index removal and database insert run only when the original was
						// deleted.
						isDeleted = copied && deleteDocFile.delete();
						
						// Runs on the UI thread, so videoPaths can be edited directly here.
						if(isDeleted)
						{
							//Delete the entry from MediaStore
							FileUtils.removeFromMediaStore(this, pathStr);
							
							//Add entry in database
							if(!retryDelete)
								storageHelper.insertHiddenFile(pathStr, filePath, folderName, AppConstants.videosFolderName);
							
							//Remove from videoPaths
							videoPaths.remove(pathStr);
						}
					}
					else
					{
						isDeleted = false;
					}
				}
				
				// Leaves selection mode, clearing the selection and redrawing the grid, or closes
				// the screen if the list is now empty.
				onBackPressed();
			}
		}
		catch (Exception e)
		{
			// Any exception stops the loop and returns the last file's outcome as it stood.
			e.printStackTrace();
		}
		
		return isDeleted;
	}

	public void showWriteAccessTutorial()
	{
		// A full-screen dialog whose single button opens the system folder picker; the result
		// comes back to onActivityResult under code 42.
		final Dialog dialog = new Dialog(this);
		Window window = dialog.getWindow();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		if(window != null)
		{
			// The dialog window's current attributes are copied first, so only its size changes to
			// fill the screen.
			lp.copyFrom(window.getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
		}

		LinearLayout openSDCardSettingsBtn = dialog.findViewById(R.id.button1);
		openSDCardSettingsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// Read, write, persistable and prefix grants are requested so the chosen tree can
				// be kept across restarts and used for every file inside it.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
								Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
								Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				startActivityForResult(intent, 42);

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Indexes 0 to 24 each select one style. Any other value calls no setTheme, so the activity
	 * keeps its declared theme.
	 */
	private void applyTheme()
	{
		if(themeIndex == 0)
			setTheme(R.style.AppThemeForAll);

		if(themeIndex == 1)
			setTheme(R.style.AppThemeForAll1);

		if(themeIndex == 2)
			setTheme(R.style.AppThemeForAll2);

		if(themeIndex == 3)
			setTheme(R.style.AppThemeForAll3);

		if(themeIndex == 4)
			setTheme(R.style.AppThemeForAll4);

		if(themeIndex == 5)
			setTheme(R.style.AppThemeForAll5);

		if(themeIndex == 6)
			setTheme(R.style.AppThemeForAll6);

		if(themeIndex == 7)
			setTheme(R.style.AppThemeForAll7);

		if(themeIndex == 8)
			setTheme(R.style.AppThemeForAll8);

		if(themeIndex == 9)
			setTheme(R.style.AppThemeForAll9);

		if(themeIndex == 10)
			setTheme(R.style.AppThemeForAll10);

		if(themeIndex == 11)
			setTheme(R.style.AppThemeForAll11);

		if(themeIndex == 12)
			setTheme(R.style.AppThemeForAll12);

		if(themeIndex == 13)
			setTheme(R.style.AppThemeForAll13);

		if(themeIndex == 14)
			setTheme(R.style.AppThemeForAll14);

		if(themeIndex == 15)
			setTheme(R.style.AppThemeForAll15);

		if(themeIndex == 16)
			setTheme(R.style.AppThemeForAll16);

		if(themeIndex == 17)
			setTheme(R.style.AppThemeForAll17);

		if(themeIndex == 18)
			setTheme(R.style.AppThemeForAll18);

		if(themeIndex == 19)
			setTheme(R.style.AppThemeForAll19);

		if(themeIndex == 20)
			setTheme(R.style.AppThemeForAll20);

		if(themeIndex == 21)
			setTheme(R.style.AppThemeForAll21);

		if(themeIndex == 22)
			setTheme(R.style.AppThemeForAll22);

		if(themeIndex == 23)
			setTheme(R.style.AppThemeForAll23);

		if(themeIndex == 24)
			setTheme(R.style.AppThemeForAll24);
	}
}
