/*
 * Shows the images hidden in one vault folder as a square thumbnail grid read from the app
 * database, and lets the user select some to share, delete or restore to where they came from.
 * Each onResume calls loadImages, which rebuilds the images list from a database cursor and
 * refreshes the single adapter. Selection lives in two parallel lists, selectedPaths of vault
 * paths and targetPaths of original paths, which toggleSelection, select-all, onBackPressed and
 * both tasks read or reset. Selection mode starts on a long press or the edit menu item and ends
 * in onBackPressed, which both tasks call after reloading the grid. Banner and interstitial ads
 * load only when a network is up and no tree URI pref is stored.
 */
package com.dev.applicationlock.vault.images;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;
import com.dev.applicationlock.model.FileItem;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Images_Hidden extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Opens the gallery folder picker for the current folder; it is hidden while selection mode is
	 * on.
	 */
	FloatingActionButton fab;
	/**
	 * Stays empty unless the FOLDER_NAME extra is present; it is the database folder key and is
	 * passed to the picker and single-image screens.
	 */
	String folderName = "";
	/**
	 * Edge length in pixels of each square grid cell; onCreate replaces the default from the
	 * display width.
	 */
	int thumbnailSize = 100;
	/**
	 * When true, a tap toggles an image's selection instead of opening it.
	 */
	boolean selectionMode = false;
	// --- For BottomMenu
	LinearLayout bottomMenuLayout, deleteLayout, shareLayout, hideLayout;
	LinearLayout topLayout;
	ImageView hideIcon, deleteIcon, shareIcon, selectAllIcon;
	TextView selectCountText;
	AppLockDatabase database;
	/**
	 * Vault paths of the chosen images, in step with targetPaths so that index i of each refers to
	 * the same image.
	 */
	ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * Original paths of the same images, in the same order, used as restore destinations.
	 */
	ArrayList<String> targetPaths = new ArrayList<String>();
	GridView gridView;
	SharedPreferences prefs;
	int themeIndex, themeColor;
	MenuItem editMenuItem;
	/**
	 * loadImages swaps in a new list each time; the adapter reads this field on every call, so it
	 * always sees the current list.
	 */
	ArrayList<FileItem> images = new ArrayList<FileItem>();
	RelativeLayout noPhotoLayout;
	/**
	 * Set when a load succeeds and cleared when loading fails or the ad is shown.
	 */
	private InterstitialAd interstitialAd;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme prefs must be read and applied before setContentView, or the inflated views would
		// keep the default theme.
		prefs = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);
		themeIndex = prefs.getInt(AppConstants.selectedAppNumberKey, 0);
		themeColor = prefs.getInt(AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
		applyTheme();
		setContentView(R.layout.vault_activity_images_hidden);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		database = new AppLockDatabase(this);
		noPhotoLayout = (RelativeLayout)findViewById(R.id.layNoPhoto);
		fab = (FloatingActionButton)findViewById(R.id.fab);
		// A one-entry state list, so the FAB is tinted with the stored theme color.
		ColorStateList colorStateList = new ColorStateList(new int[][] {
				new int[] {	0 }
		}, new int[] {
				themeColor
		});

		fab.setBackgroundTintList(colorStateList);
		// folderName is read when the FAB is clicked, so the value set from the extras below is
		// the one passed on.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_Images_Hidden.this, Activity_Images_Gallery_Folders.class);
				intent.putExtra("FOLDER_NAME", folderName);
				startActivity(intent);
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			folderName = bundle.getString("FOLDER_NAME");
			setTitle(folderName);
		}
		gridView = (GridView)findViewById(R.id.gridView1);
		TextView textViewNoPhoto = (TextView)findViewById(R.id.textViewNoPhoto);
		ImageView imageViewNoPhoto = (ImageView)findViewById(R.id.imageViewNoPhoto);
		textViewNoPhoto.setText(getString(R.string.strNoHiddenImagesFound));
		imageViewNoPhoto.setBackgroundResource(R.drawable.ic_no_image);
		int columns;
		if (isTablet(this)) {
			columns = 5;
		} else {
			columns = 3;
		}
		// Fits the columns plus one 1 dp gap per column edge into the display width, with integer
		// division. Example: 1080 px wide, 3 columns, and dpToPx(1.0f) giving 3 gives (1080 - 4 *
		// 3) / 3 = 356 px per cell.
		thumbnailSize = (ApplicationOwnGallery.displaySize.x - ((columns + 1) * ApplicationOwnGallery.dpToPx(1.0f))) / columns;
		gridView.setColumnWidth(thumbnailSize);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The grid position goes to the single-image screen as its POSITION extra, so that
				// screen gets the index into this grid's order.
				if (selectionMode) {
					toggleSelection(position);
				} else {
					Intent intent = new Intent(Activity_Images_Hidden.this, Activity_Images_Hidden_Single.class);
					intent.putExtra("FOLDER_NAME", folderName);
					intent.putExtra("POSITION", position);
					startActivity(intent);
				}
			}
		});
		gridView.setOnItemLongClickListener(this);
		topLayout = (LinearLayout)findViewById(R.id.layTop);
		topLayout.setVisibility(View.GONE);
		bottomMenuLayout = (LinearLayout)findViewById(R.id.layBottomMenu);
		// Same preference as themeColor, read again for the bottom menu background.
		int selectedAppColor = prefs.getInt(AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
		bottomMenuLayout.setBackgroundColor(selectedAppColor);
		bottomMenuLayout.setVisibility(View.GONE);
		hideLayout = (LinearLayout)findViewById(R.id.layHide);
		hideLayout.setOnClickListener(this);
		deleteLayout = (LinearLayout)findViewById(R.id.layDelete);
		deleteLayout.setOnClickListener(this);
		shareLayout = (LinearLayout)findViewById(R.id.layShare);
		shareLayout.setOnClickListener(this);
		selectCountText = (TextView)findViewById(R.id.textViewSelectImages);
		selectAllIcon = (ImageView)findViewById(R.id.imageViewSelectAll);
		selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		hideIcon = (ImageView)findViewById(R.id.imageViewHide);
		deleteIcon = (ImageView)findViewById(R.id.imageViewDelete);
		shareIcon = (ImageView)findViewById(R.id.imageViewShare);
		hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		selectAllIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Equal sizes count as "all selected", so a second tap clears both lists.
				// Otherwise both lists are rebuilt from images in grid order, which keeps their
				// indexes paired; with 3 of 5 selected a tap selects all 5 and shows "Select
				// Images(5/5)".
				if (selectedPaths.size() == images.size()) {
					selectAllIcon.setImageResource(R.drawable.ic_uncheck);
					targetPaths = new ArrayList<String>();
					selectedPaths = new ArrayList<String>();
				} else {
					selectAllIcon.setImageResource(R.drawable.ic_check);
					targetPaths = new ArrayList<String>();
					selectedPaths = new ArrayList<String>();
					for (int i = 0; i < images.size(); i++) {
						selectedPaths.add(images.get(i).getPath());
						targetPaths.add(images.get(i).getOldPath());
					}
				}
				String txt = "Select Images(" + selectedPaths.size() + "/" + images.size() + ")";
				selectCountText.setText(txt);
				adapter.notifyDataSetChanged();
			}
		});
		// On this screen the hide button restores files, so it is relabelled as unhide with an
		// unlock icon.
		TextView textViewHide = (TextView)findViewById(R.id.textViewHide);
		textViewHide.setText(getString(R.string.strUnhide));
		hideIcon.setImageResource(R.drawable.ic_unlock);
		if (FileUtils.isNetworkAvailable(Activity_Images_Hidden.this)) {
			// The banner loads only with a network and no stored tree URI.
			if (FileUtils.getStringPref(Activity_Images_Hidden.this, AppConstants.extUriTreeKey, "").equals("")) {
				loadBannerAd();
			}
		}
	}

	private boolean isTablet(Context context) {
		// Large or extra-large screens get 5 columns instead of 3.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Maps themeIndex 0 to 24 to the matching style; any other value leaves the activity's default
	 * theme. It must run before setContentView.
	 */
	private void applyTheme() {
		if (themeIndex == 0) {
			setTheme(R.style.AppThemeForAll);
		}
		if (themeIndex == 1) {
			setTheme(R.style.AppThemeForAll1);
		}
		if (themeIndex == 2) {
			setTheme(R.style.AppThemeForAll2);
		}
		if (themeIndex == 3) {
			setTheme(R.style.AppThemeForAll3);
		}
		if (themeIndex == 4) {
			setTheme(R.style.AppThemeForAll4);
		}
		if (themeIndex == 5) {
			setTheme(R.style.AppThemeForAll5);
		}
		if (themeIndex == 6) {
			setTheme(R.style.AppThemeForAll6);
		}
		if (themeIndex == 7) {
			setTheme(R.style.AppThemeForAll7);
		}
		if (themeIndex == 8) {
			setTheme(R.style.AppThemeForAll8);
		}
		if (themeIndex == 9) {
			setTheme(R.style.AppThemeForAll9);
		}
		if (themeIndex == 10) {
			setTheme(R.style.AppThemeForAll10);
		}
		if (themeIndex == 11) {
			setTheme(R.style.AppThemeForAll11);
		}
		if (themeIndex == 12) {
			setTheme(R.style.AppThemeForAll12);
		}
		if (themeIndex == 13) {
			setTheme(R.style.AppThemeForAll13);
		}
		if (themeIndex == 14) {
			setTheme(R.style.AppThemeForAll14);
		}
		if (themeIndex == 15) {
			setTheme(R.style.AppThemeForAll15);
		}
		if (themeIndex == 16) {
			setTheme(R.style.AppThemeForAll16);
		}
		if (themeIndex == 17) {
			setTheme(R.style.AppThemeForAll17);
		}
		if (themeIndex == 18) {
			setTheme(R.style.AppThemeForAll18);
		}
		if (themeIndex == 19) {
			setTheme(R.style.AppThemeForAll19);
		}
		if (themeIndex == 20) {
			setTheme(R.style.AppThemeForAll20);
		}
		if (themeIndex == 21) {
			setTheme(R.style.AppThemeForAll21);
		}
		if (themeIndex == 22) {
			setTheme(R.style.AppThemeForAll22);
		}
		if (themeIndex == 23) {
			setTheme(R.style.AppThemeForAll23);
		}
		if (themeIndex == 24) {
			setTheme(R.style.AppThemeForAll24);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up goes through onBackPressed, so in selection mode it leaves selection mode instead of
		// closing the screen.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == R.id.action_edit) {
			// Enters selection mode with nothing selected; the steps match a long press except
			// that no image is toggled.
			if (!selectionMode) {
				selectionMode = true;
				fab.hide();
				bottomMenuLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
				// Long presses are ignored while selecting; onBackPressed reattaches this
				// listener.
				gridView.setOnItemLongClickListener(null);
				if (getSupportActionBar() != null) {
					getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
				}
				if (editMenuItem != null) {
					editMenuItem.setVisible(false);
				}
				String txt = "Select Images(" + selectedPaths.size() + "/" + images.size() + ")";
				selectCountText.setText(txt);
				selectAllIcon.setImageResource(R.drawable.ic_uncheck);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		// The first item of the inflated menu is taken as the edit item. Because loadImages calls
		// invalidateOptionsMenu, this reruns after every reload and hides the item when the folder
		// is empty.
		editMenuItem = menu.getItem(0);
		if (images.size() == 0) {
			editMenuItem.setVisible(false);
		} else {
			editMenuItem.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (selectionMode) {
			selectionMode = false;
			fab.show();
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		} else {
			// Enters selection mode and selects the pressed image in one gesture.
			selectionMode = true;
			fab.hide();
			bottomMenuLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			gridView.setOnItemLongClickListener(null);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
			}
			if (editMenuItem != null) {
				editMenuItem.setVisible(false);
			}
			toggleSelection(position);
		}
		// Consumed, so no item click follows to toggle the image off again.
		return true;
	}

	private void toggleSelection(int position) {
		// The hidden path and original path are added or removed together so the two lists stay
		// parallel; ArrayList.remove(Object) drops the first equal entry. With 2 of 5 chosen the
		// label reads "Select Images(2/5)", and the select-all icon shows checked only at 5/5.
		if (selectedPaths.contains(images.get(position).getPath())) {
			selectedPaths.remove(images.get(position).getPath());
			targetPaths.remove(images.get(position).getOldPath());
		} else {
			selectedPaths.add(images.get(position).getPath());
			targetPaths.add(images.get(position).getOldPath());
		}
		String txt = "Select Images(" + selectedPaths.size() + "/" + images.size() + ")";
		selectCountText.setText(txt);
		if (selectedPaths.size() == images.size()) {
			selectAllIcon.setImageResource(R.drawable.ic_check);
		} else {
			selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * getItem and getItemId return placeholders because the click handlers in this class work from
	 * the position alone.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return images.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({"ViewHolder", "InflateParams"})
		@Override
		public View getView(int position, View oldView, ViewGroup parent) {
			// Reuses the recycled cell when the grid offers one and inflates a new cell only
			// otherwise.
			View view = oldView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
			}
			{
				// Inflating with the parent but without attaching gives the view layout params,
				// which are then forced to a square of thumbnailSize on every call.
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.height = thumbnailSize;
				params.width = thumbnailSize;
				view.setLayoutParams(params);
			}
			ImageView imageViewCheck = (ImageView)view.findViewById(R.id.imageView2);
			ImageView imageViewBg = (ImageView)view.findViewById(R.id.checkBox1);
			ImageView play = (ImageView)view.findViewById(R.id.imageViewPlay);
			play.setVisibility(View.GONE);
			// The check overlay follows whether this image's vault path is in selectedPaths, so
			// notifyDataSetChanged redraws each selection change.
			if (selectedPaths.contains(images.get(position).getPath())) {
				imageViewCheck.setVisibility(View.VISIBLE);
				imageViewBg.setVisibility(View.VISIBLE);
			} else {
				imageViewCheck.setVisibility(View.GONE);
				imageViewBg.setVisibility(View.GONE);
			}
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
			try {
				String path = images.get(position).getPath();
				// Picasso decodes at AppConstants.thumbnailSize, not at the cell size, and
				// center-crops; unreadable files show the error drawable, and anything thrown here
				// is only logged.
				RequestCreator rq = Picasso.get().load(new File(path));
				rq.placeholder(R.drawable.ic_placeholder_grey);
				rq.error(R.drawable.ic_image_placeholder);
				rq.resize(AppConstants.thumbnailSize, AppConstants.thumbnailSize);
				rq.centerCrop();
				rq.into(imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	};

	private void loadImages() {
		// A fresh list rather than clear(), so every reload starts from the database alone.
		images = new ArrayList<FileItem>();
		Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.imagesFolderName);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String filesID = String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID")));
				String filePath = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
				String oldPath = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
				// The cursor's total row count, so every FileItem from one load carries the same
				// count.
				String noOfFiles = String.valueOf(cursor.getCount());
				images.add(new FileItem(filesID, FileUtils.getFileName(filePath), filePath, noOfFiles, oldPath));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// The adapter is attached on the first load only; later loads just notify it.
		if (gridView.getAdapter() == null) {
			gridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (images.size() == 0)
			noPhotoLayout.setVisibility(View.VISIBLE);
		else
			noPhotoLayout.setVisibility(View.GONE);
		// Reruns onCreateOptionsMenu so the edit item follows the new image count.
		invalidateOptionsMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shown first, then hidden again by loadImages if any images exist; reloading on each
		// resume picks up changes made by the picker or single-image screens.
		noPhotoLayout.setVisibility(View.VISIBLE);
		loadImages();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onBackPressed() {
		// Clears both selection lists in place, restores the back arrow, the FAB, the long-press
		// listener and the edit item; outside selection mode it closes the screen.
		if (selectionMode) {
			selectedPaths.clear();
			targetPaths.clear();
			adapter.notifyDataSetChanged();
			selectionMode = false;
			fab.show();
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			gridView.setOnItemLongClickListener(this);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			}
			if (editMenuItem != null) {
				editMenuItem.setVisible(true);
			}
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.layShare:
				shareSelectedImages();
				break;
			case R.id.layHide:
				// Uses the same condition as the banner: a network and no stored tree URI.
				if (FileUtils.isNetworkAvailable(Activity_Images_Hidden.this)) {
					if (FileUtils.getStringPref(Activity_Images_Hidden.this, AppConstants.extUriTreeKey, "").equals("")) {
						loadInterstitialAd();
					}
				}
				// The restore starts at once whether or not an ad loads; a loaded interstitial is
				// shown as soon as it arrives.
				unhideSelectedImages();
				break;
			case R.id.layDelete:
				showDeleteConfirmDialog();
				break;
		}
	}

	private void showDeleteConfirmDialog() {
		// Deletion runs only from the positive button; the negative button just dismisses the
		// dialog.
		new AlertDialog.Builder(this)
				.setTitle("Delete image")
				.setMessage("Are you sure you want to delete selected images?")
				.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DeleteImagesTask deleteImagesTask = new DeleteImagesTask();
						deleteImagesTask.execute();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Deletes each selected vault file and removes its database row only when File.delete returned
	 * true, so a file that could not be deleted stays listed. The returned value is that of the
	 * last file, and onPostExecute does not read it.
	 */
	private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean delete = false;
			for (int i = 0; i < selectedPaths.size(); i++) {
				String deletePathString = selectedPaths.get(i);
				File fileToDelete = new File(deletePathString);
				delete = fileToDelete.delete();
				if (delete) {
					database.deleteHiddenFile(deletePathString);
				}
			}
			return delete;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Reloads from the database, then onBackPressed clears the selection and leaves
			// selection mode.
			loadImages();
			onBackPressed();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_Images_Hidden.this);
			progressDialog.setTitle("Deleting image");
			progressDialog.setMessage("Please wait..");
			// Not cancelable, so the user cannot change the selection lists while the background
			// loop reads them.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	private void unhideSelectedImages() {
		if (selectedPaths.size() == 0) {
			Toast.makeText(Activity_Images_Hidden.this, "No images selected", Toast.LENGTH_SHORT).show();
		} else {
			RestoreImagesTask restoreImagesTask = new RestoreImagesTask();
			restoreImagesTask.execute();
		}
	}

	@SuppressWarnings("unused")
    private class RestoreImagesTask extends AsyncTask<String, String, Boolean> {
		/**
		 * totalBytes is filled in onPreExecute; copiedBytes grows as files move and feeds the
		 * progress ring.
		 */
		long totalBytes = 0;
		long copiedBytes = 0;
		Dialog progressDialog;
		TextView titleText, countText, subText;
		DonutProgress donutProgress;
		/**
		 * Last time progress was published during a stream copy, used to throttle updates.
		 */
		long lastUpdateTime = 0;

		/**
		 * Moves each selected hidden file back to its original path, or a free name beside it.
		 * selectedPaths and targetPaths are parallel lists, so index i of one must pair with index i
		 * of the other. A database
		 * row is removed only for files that actually left the vault.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			boolean copy = false;
			for (int i = 0; i < selectedPaths.size(); i++) {
				String sourcePathString = selectedPaths.get(i);
				// The destination comes from the paired original path at the same index.
				String destPathString = FileUtils.getFreeFilePath(targetPaths.get(i));
				File destinationFile = new File(destPathString);
				File parent = destinationFile.getParentFile();
				if (parent != null && !parent.exists()) {
					boolean status = parent.mkdirs();
					Log.d("PARENT", String.valueOf(status));
				}
				String fileName = FileUtils.getFileName(destPathString);
				// Only results 0 and 1 are handled; for any other value the file is left in the
				// vault and its database row is kept.
				int storageType = FileUtils.isInSavedRoot(Activity_Images_Hidden.this, destPathString);
				if (storageType == 0) {
					// For this case the source size is counted and progress published before the
					// rename, since a rename gives no byte progress.
					copiedBytes = copiedBytes + new File(sourcePathString).length();
					publishProgress(String.valueOf((i + 1)), String.valueOf(totalBytes), String.valueOf(copiedBytes));
					File sourceFile = new File(sourcePathString);
					// Only a rename is tried here, with no copy fallback; on failure the file
					// stays hidden and listed.
					if (sourceFile.renameTo(new File(destPathString))) {
						copy = true;
					} else {
						copy = false;
					}
					if (copy) {
						FileUtils.scanMediaFile(Activity_Images_Hidden.this, destPathString);
						database.deleteHiddenFile(sourcePathString);
					}
				} else if (storageType == 1) {
					File sourceFile = new File(sourcePathString);
					// Rename is tried first; only if it fails are the bytes copied and the source
					// deleted afterwards.
					copy = sourceFile.renameTo(new File(destPathString));
					if (copy) {
						copiedBytes = copiedBytes + new File(destPathString).length();
						publishProgress(String.valueOf((i + 1)), String.valueOf(totalBytes), String.valueOf(copiedBytes));
					} else {
						// An empty stored storage path means the destination is written as a plain
						// file; otherwise it is created through the storage access framework.
						String userSelectedPath = FileUtils.getStringPref(Activity_Images_Hidden.this, AppConstants.extStoragePathKey, "");
						if (userSelectedPath.equals("")) {
							try (InputStream inputStream = new FileInputStream(sourcePathString); OutputStream outputStream = new FileOutputStream(destPathString)) {
								byte[] buffer = new byte[8192];
								int length;
								while ((length = inputStream.read(buffer)) > 0) {
									outputStream.write(buffer, 0, length);
									copiedBytes = copiedBytes + length;
									// ---------updating progress dialog
									long currentTime = System.currentTimeMillis();
									// Publishes at most once per progressUpdateInterval, so large
									// files do not flood the UI thread.
									if (((currentTime - lastUpdateTime) > AppConstants.progressUpdateInterval)) {
										lastUpdateTime = currentTime;
										publishProgress(String.valueOf((i + 1)), String.valueOf(totalBytes), String.valueOf(copiedBytes));
									} // if
								} // while
								inputStream.close();
								outputStream.close();
								copy = true;
							} catch (IOException ioe) {
								// A failed copy removes the partial destination so no half-written
								// file is left beside the original.
								new File(destPathString).delete();
								ioe.printStackTrace();
								copy = false;
							}
						} else {
							// Looks up the destination's parent directory as a DocumentFile and
							// creates fileName in it with an empty MIME type.
							DocumentFile file = FileUtils.findDocumentFile(destPathString.substring(0, destPathString.lastIndexOf("/")), Activity_Images_Hidden.this).createFile("", fileName);
							if (file != null) {
								try (InputStream inputStream = new FileInputStream(sourcePathString); OutputStream outputStream = getContentResolver().openOutputStream(file.getUri())) {
									// A null output stream leaves copy false, so the source is
									// neither deleted nor unlisted.
									if (outputStream != null) {
										byte[] buffer = new byte[8192];
										int length;
										while ((length = inputStream.read(buffer)) > 0) {
											outputStream.write(buffer, 0, length);
											copiedBytes = copiedBytes + length;
											// ---------updating progress dialog
											long currentTime = System.currentTimeMillis();
											if (((currentTime - lastUpdateTime) > AppConstants.progressUpdateInterval)) {
												lastUpdateTime = currentTime;
												publishProgress(String.valueOf((i + 1)), String.valueOf(totalBytes), String.valueOf(copiedBytes));
											} // if
										} // while
										inputStream.close();
										outputStream.close();
										copy = true;
									}
								} catch (IOException ioe) {
									file.delete();
									ioe.printStackTrace();
									copy = false;
								}
							}
						}
						// the copy only counts once the hidden source is gone
						if (copy) {
							File fileToDelete = new File(sourcePathString);
							copy = fileToDelete.delete();
						}
					}
					// The media scan and database row removal happen only after the file has left
					// the vault, on either path.
					if (copy) {
						FileUtils.scanMediaFile(Activity_Images_Hidden.this, destPathString);
						database.deleteHiddenFile(sourcePathString);
					}
				}
			}
			// onPostExecute does not read this value.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// New empty lists drop the selection before the reload, and onBackPressed then leaves
			// selection mode.
			selectedPaths = new ArrayList<String>();
			targetPaths = new ArrayList<String>();
			loadImages();
			adapter.notifyDataSetChanged();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			onBackPressed();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			try {
				String currFileString = values[0];
				String totalBytesString = FileUtils.formatSize(Long.parseLong(values[1]));
				String copiedBytesString = FileUtils.formatSize(Long.parseLong(values[2]));
				// Multiplying before dividing keeps whole-number precision: 3 MB copied of 12 MB
				// gives 3 * 100 / 12 = 25. A zero total throws ArithmeticException, which the
				// catch absorbs, so the dialog keeps its last values.
				long percent = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);
				donutProgress.setProgress(percent);
				subText.setText(copiedBytesString.concat("/").concat(totalBytesString));
				// values[0] is the 1-based index of the file in progress, shown against the
				// selection size.
				countText.setText(currFileString.concat("/").concat(String.valueOf(selectedPaths.size())));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(Activity_Images_Hidden.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);
			donutProgress = (DonutProgress)progressDialog.findViewById(R.id.donut_progress);
			titleText = (TextView)progressDialog.findViewById(R.id.textViewTitle);
			titleText.setText(getString(R.string.decrypting));
			subText = (TextView)progressDialog.findViewById(R.id.textViewSubText);
			countText = (TextView)progressDialog.findViewById(R.id.textViewNumberOfFiles);
			// Sums the sizes of all selected vault files before any move, giving the denominator
			// for the percentage.
			totalBytes = 0;
			for (int i = 0; i < selectedPaths.size(); i++) {
				totalBytes = totalBytes + new File(selectedPaths.get(i)).length();
			}
			donutProgress.setMax(100);
			subText.setText("0/".concat(FileUtils.formatSize(totalBytes)));
			countText.setText("1/".concat(String.valueOf(selectedPaths.size())));
			donutProgress.setProgress(0);
			progressDialog.show();
		}
	}

	private void shareSelectedImages() {
		// Shares the vault paths, the files as they sit in the vault.
		FileUtils.shareImagePaths(Activity_Images_Hidden.this, selectedPaths);
	}

	private void loadBannerAd() {
		adView = (AdView)findViewById(R.id.adView);
		// The banner becomes visible only once an ad has loaded.
		final AdListener adListener = new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		};
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(adListener);
	}

	@Override
	public void onDestroy() {
		// adView is set only by loadBannerAd, so it stays null when no banner was requested.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		// The interstitial is shown as soon as it loads, with no wait for a later trigger.
		InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				showInterstitialAd();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
				interstitialAd = null;
			}
		});
	}

	private void showInterstitialAd() {
		if (interstitialAd != null) {
			interstitialAd.show(this);
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					// Called when fullscreen content is dismissed.
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					// Called when fullscreen content failed to show.
				}
				@Override
				public void onAdShowedFullScreenContent() {
					// Called when fullscreen content is shown.
					// Drop the reference so the ad is not shown a second time.
					interstitialAd = null;
				}
			});
		}
	}

}
