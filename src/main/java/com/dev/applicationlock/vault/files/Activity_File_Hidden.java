/*
 * Lists the files that the app's database records as hidden in one vault folder, and lets the user
 * restore (unhide), delete, open or share them, either one at a time or in a multi-select mode.
 * onResume calls loadFiles, which rebuilds the files list from a database cursor and refreshes the
 * adapter, and the adapter draws each row with a thumbnail or an icon chosen from its path. The
 * selection lives in two parallel lists, holding the hidden paths and the original paths. These
 * lists are filled by row taps, select-all or the single-file dialog, and DeleteFilesTask and
 * UnhideFilesTask consume them. Each task then clears both lists, reloads, and leaves selection
 * mode unless singleFileAction was set. Banner and interstitial ads are requested only when the
 * network is available and the purchase preference is empty.
 */
package com.dev.applicationlock.vault.files;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Activity_File_Hidden extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {
	private ListView listView;
	private MenuItem editMenuItem;
	private RelativeLayout noFilesLayout;
	private LinearLayout topLayout;
	private LinearLayout bottomMenuLayout;
	private TextView selectImagesText;
	private ImageView selectAllImage;
	private AppLockDatabase database;
	/**
	 * Stays empty until onCreate reads the FOLDER_NAME extra. It is passed to the picker and used
	 * as the database query key in loadFiles.
	 */
	private String folderName = "";
	/**
	 * True while the top bar and bottom menu are visible. A row tap then toggles selection instead
	 * of opening the single-file options dialog.
	 */
	private boolean selectionMode = false;
	private FloatingActionButton floatingButton;
	/**
	 * Read from preferences before setContentView, because applyTheme has to call setTheme before
	 * the layout is inflated.
	 */
	private int themeIndex;
	/**
	 * Tint shared by the generic row icons, the bottom menu background and the options dialog
	 * title.
	 */
	private int themeColor;
	/**
	 * loadFiles replaces this with a new list on every reload. The adapter reads the field on each
	 * call, so it always sees the current list.
	 */
	private ArrayList<FileItem> files = new ArrayList<>();
	private ArrayList<String> selectedPaths = new ArrayList<>();
	/**
	 * Original path of each selected file, at the same index as its hidden path in selectedPaths.
	 */
	private ArrayList<String> selectedOldPaths = new ArrayList<>();

	private InterstitialAd interstitialAd;
	AdView bannerAd;

	/**
	 * Rows are recycled through convertView, so getView sets the highlight, check mark, colour
	 * filter and image again for every row rather than relying on the recycled state.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return files.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.vault_activity_files_hidden_list_items, parent, false);
			}


			ImageView checkImage = (ImageView) rowView.findViewById(R.id.checkBox1);
			LinearLayout mainLayout = (LinearLayout) rowView.findViewById(R.id.layMain);

			// Selection is matched by hidden path, so a row is highlighted exactly when its path
			// is in selectedPaths.
			if (selectedPaths.contains(files.get(position).getPath())) {
				mainLayout.setBackgroundColor(Color.parseColor("#4D0097A7"));
				checkImage.setVisibility(View.VISIBLE);
			} else {
				mainLayout.setBackgroundColor(Color.TRANSPARENT);
				checkImage.setVisibility(View.GONE);
			}

			ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewCoverImage);
			// The theme tint is for the generic icons. The thumbnail branches and the APK-icon
			// branch clear it so real images keep their colours.
			imageView.setColorFilter(themeColor);

			// Images are decoded by Picasso at 256x256 and center-cropped. An empty path skips
			// loading and shows the placeholder directly.
			if (FileUtils.isImageFile(files.get(position).getPath())) {
				try {
					String path = files.get(position).getPath();
					if (!path.equals("")) {
						RequestCreator request = Picasso.get().load(new File(path));
						request.resize(256, 256);
						request.error(R.drawable.ic_image_placeholder);
						request.centerCrop();
						request.into(imageView);
						imageView.clearColorFilter();

					} else {
						imageView.setImageResource(R.drawable.ic_image_placeholder);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (FileUtils.isVideoFile(files.get(position).getPath())) {
				try {
					String path = files.get(position).getPath();
					Glide.with(Activity_File_Hidden.this).load(new File(path))
							.centerCrop()
							.placeholder(R.drawable.ic_video_placeholder)
							.error(R.drawable.ic_video_placeholder)
							.into(imageView);
					imageView.clearColorFilter();

				} catch (Exception e) {
					imageView.setImageResource(R.drawable.ic_video_placeholder);
					e.printStackTrace();
				}

			} else {
				// Non-media files get an icon picked by extension. endsWith is case-sensitive, so
				// "report.PDF" falls through to the generic file icon.
				int drawableResourceId;
				if (FileUtils.isAudioFile(files.get(position).getPath())) {
					drawableResourceId = R.drawable.ic_file_audio;
				} else if (files.get(position).getPath().endsWith(".doc") || files.get(position).getPath().endsWith(".docx")) {
					drawableResourceId = R.drawable.ic_file_doc;
				} else if (files.get(position).getPath().endsWith(".ppt") || files.get(position).getPath().endsWith(".pptx")) {
					drawableResourceId = R.drawable.ic_file_ppt;
				} else if (files.get(position).getPath().endsWith(".xls") || files.get(position).getPath().endsWith(".xlsx")) {
					drawableResourceId = R.drawable.ic_file_xls;
				} else if (files.get(position).getPath().endsWith(".pdf")) {
					drawableResourceId = R.drawable.ic_file_pdf;
				} else if (files.get(position).getPath().endsWith(".txt")) {
					drawableResourceId = R.drawable.ic_file_text;
				} else if (files.get(position).getPath().endsWith(".apk")) {
					// The package manager parses the archive to take the APK's own icon. If
					// parsing returns null, the generic APK icon is used instead.
					PackageManager pm = getPackageManager();
					PackageInfo pi = pm.getPackageArchiveInfo(files.get(position).getPath(), 0);
					if (pi != null) {
						Drawable icon = pi.applicationInfo.loadIcon(pm);
						imageView.setImageDrawable(icon);
						imageView.clearColorFilter();
						// the APK's own icon is already shown
						drawableResourceId = 0;
					} else {
						drawableResourceId = R.drawable.ic_file_apk;
					}
				} else if (files.get(position).getPath().endsWith(".zip") || files.get(position).getPath().endsWith(".zipx") || files.get(position).getPath().endsWith(".rar") || files.get(position).getPath().endsWith(".war")) {
					drawableResourceId = R.drawable.ic_file_zip;
				} else {
					drawableResourceId = R.drawable.ic_file_file;
				}
				if (drawableResourceId != 0) {
					imageView.setImageResource(drawableResourceId);
				}
			}

			TextView title = (TextView) rowView.findViewById(R.id.textViewFolderName);
			TextView subTitle = (TextView) rowView.findViewById(R.id.textViewFolderItemCount);

			title.setText(files.get(position).getTitle());
			subTitle.setText(FileUtils.formatFileSize(files.get(position).getPath()));

			return rowView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same colour preference is read again later into themeColor. The FAB uses it here,
		// before the layout exists.
		themeIndex = FileUtils.getIntPref(this, AppConstants.selectedAppNumberKey, 0);
		int fabColor = FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
		applyTheme();
		setContentView(R.layout.vault_activity_files_hidden);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		database = new AppLockDatabase(this);
		floatingButton = (FloatingActionButton) findViewById(R.id.fab);
		// Builds a list with a single entry, so the button is tinted fabColor in every state.
		floatingButton.setBackgroundTintList(new ColorStateList(
				new int[][]{new int[]{0}},
				new int[]{fabColor}
		));

		// The picker receives the current folder. Files added there show up on return because
		// onResume reloads the list.
		floatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_File_Hidden.this, Activity_File_Picker.class);
				intent.putExtra("FOLDER_NAME", folderName);
				startActivity(intent);
			}
		});

		// Without extras, folderName stays "" and the title is left unchanged.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			folderName = bundle.getString("FOLDER_NAME");
			setTitle(folderName);
		}

		listView = (ListView) findViewById(R.id.listView1);

		noFilesLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
		TextView textViewNoPhotos = (TextView) findViewById(R.id.textViewNoPhoto);
		textViewNoPhotos.setText(getString(R.string.strNoHiddenFileFound));

		// A tap toggles selection in selection mode. Otherwise it opens the single-file options
		// dialog for that row.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (selectionMode) {
					toggleSelection(position);
				} else {
					showFileOptions(position);
				}
			}
		});
		// The long-press listener is removed on entering selection mode and reinstalled by
		// onBackPressed.
		listView.setOnItemLongClickListener(this);

		topLayout = (LinearLayout) findViewById(R.id.layTop);
		topLayout.setVisibility(View.GONE);

		bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);

		themeColor = FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
		bottomMenuLayout.setBackgroundColor(themeColor);

		bottomMenuLayout.setVisibility(View.GONE);

		LinearLayout layHide = (LinearLayout) findViewById(R.id.layHide);
		LinearLayout layDelete = (LinearLayout) findViewById(R.id.layDelete);
		LinearLayout layShare = (LinearLayout) findViewById(R.id.layShare);

		layHide.setOnClickListener(this);
		layDelete.setOnClickListener(this);
		layShare.setOnClickListener(this);

		selectImagesText = (TextView) findViewById(R.id.textViewSelectImages);
		selectAllImage = (ImageView) findViewById(R.id.imageViewSelectAll);
		selectAllImage.setImageResource(R.drawable.ic_uncheck);

		ImageView imageViewHide = (ImageView) findViewById(R.id.imageViewHide);
		ImageView imageViewDelete = (ImageView) findViewById(R.id.imageViewDelete);
		ImageView imageViewShare = (ImageView) findViewById(R.id.imageViewShare);

		imageViewHide.setColorFilter(Color.parseColor("#FFFFFF"));
		imageViewDelete.setColorFilter(Color.parseColor("#FFFFFF"));
		imageViewShare.setColorFilter(Color.parseColor("#FFFFFF"));

		// Select-all works as a toggle. If the counts match, every row is selected and both lists
		// are cleared. Otherwise both lists are rebuilt from files in the same order, which keeps
		// them parallel. For example, with 3 of 5 selected, a tap selects all 5; with 5 of 5
		// selected, a tap leaves 0.
		selectAllImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (selectedPaths.size() == files.size()) {
					selectedOldPaths = new ArrayList<>();
					selectedPaths = new ArrayList<>();
					selectAllImage.setImageResource(R.drawable.ic_uncheck);
				} else {
					selectedOldPaths = new ArrayList<>();
					selectedPaths = new ArrayList<>();

					for (int i = 0; i < files.size(); i++) {
						selectedPaths.add(files.get(i).getPath());
						selectedOldPaths.add(files.get(i).getOldPath());
					}
					selectAllImage.setImageResource(R.drawable.ic_check);
				}

				// Shows the count label, for example "Select Files (2/5)".
				String text = "Select Files" + " (" + selectedPaths.size() + "/" + files.size() + ")";
				selectImagesText.setText(text);
				adapter.notifyDataSetChanged();
			}
		});

		TextView textViewHide = (TextView) findViewById(R.id.textViewHide);
		textViewHide.setText(getString(R.string.strUnhide));
		imageViewHide.setImageResource(R.drawable.ic_unlock);

		// The banner is requested only with a network connection and an empty purchase preference.
		if (FileUtils.isNetworkAvailable(this)) {
			if (FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals("")) {
				loadBannerAd();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The edit action is taken as the first menu item. It is hidden when the folder has no
		// files, and loadFiles calls invalidateOptionsMenu so this check runs again after each
		// reload.
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		editMenuItem = menu.getItem(0);

		if (files.size() == 0) {
			editMenuItem.setVisible(false);
		} else {
			editMenuItem.setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			// Enters the same selection mode as a long press, but starts with nothing selected and
			// the select-all icon unchecked.
			case R.id.action_edit:
				if (!selectionMode) {
					selectionMode = true;
					floatingButton.hide();
					bottomMenuLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					listView.setOnItemLongClickListener(null);

					if (getSupportActionBar() != null) {
						getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
					}

					if (editMenuItem != null) {
						editMenuItem.setVisible(false);
					}

					String text = "Select Files" + "(" + selectedPaths.size() + "/" + files.size() + ")";
					selectImagesText.setText(text);

					selectAllImage.setImageResource(R.drawable.ic_uncheck);

				}

				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In selection mode this clears both lists and restores the normal layout, the long-press
	 * listener and the back arrow. Outside selection mode it finishes the activity. Both tasks
	 * call it after a batch action.
	 */
	@Override
	public void onBackPressed() {
		if (selectionMode) {
			selectedPaths.clear();
			selectedOldPaths.clear();
			adapter.notifyDataSetChanged();

			selectionMode = false;
			floatingButton.show();
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			listView.setOnItemLongClickListener(this);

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
	public void onResume() {
		super.onResume();
		// loadFiles decides the final visibility of the empty-state layout from the reloaded
		// count.
		noFilesLayout.setVisibility(View.VISIBLE);
		loadFiles();
		if (bannerAd != null) {
			bannerAd.resume();
		}
	}

	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Handles the three bottom-menu buttons, which act on the current selection.
		switch (v.getId()) {
			case R.id.layHide: {
				// The interstitial is only requested here, and it is shown whenever it finishes
				// loading. unhideSelected starts at once either way.
				if (FileUtils.isNetworkAvailable(this)) {
					if (FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey, "").equals("")) {
						loadInterstitialAd();

					}
				}
				unhideSelected();
				break;
			}
			case R.id.layDelete: {
				confirmDelete();
				break;
			}
			case R.id.layShare: {
				shareSelected();
				break;
			}
		}
	}

	/**
	 * Set by the single-file dialog before it starts a task. Both tasks read it in onPostExecute
	 * and then reset it to false.
	 */
	private boolean singleFileAction = false;

	/**
	 * FileUtils receives the hidden paths of the selected files. The original paths are not used
	 * for sharing.
	 */
	private void shareSelected() {
		FileUtils.shareImagePaths(this, selectedPaths);
	}

	/**
	 * Opens a dialog for the file at position. Its unhide and delete actions reuse the batch tasks
	 * by adding that one file to the selection lists.
	 */
	private void showFileOptions(final int position) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_vault_files_single);

		if (dialog.getWindow() != null) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setText(files.get(position).getTitle());
		textViewTitle.setBackgroundColor(themeColor);

		LinearLayout layHide = (LinearLayout) dialog.findViewById(R.id.layHide);
		LinearLayout layOpen = (LinearLayout) dialog.findViewById(R.id.layOpen);
		LinearLayout layShare = (LinearLayout) dialog.findViewById(R.id.layShare);
		LinearLayout layDelete = (LinearLayout) dialog.findViewById(R.id.layDelete);


		TextView textViewHide = (TextView) dialog.findViewById(R.id.textViewHide);
		textViewHide.setText(getString(R.string.strUnhide));

		layHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Hidden.this);
				builder.setMessage(getString(R.string.strAreYouSureYouWantToUnhide) + " " + files.get(position).getTitle() + "?");
				builder.setPositiveButton(getString(R.string.strUnhide), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// selectedPaths and selectedOldPaths are parallel lists: index i of one is
						// the hidden path and index i of the other is its original path.
						// UnhideFilesTask reads them pair by pair, so every add or remove must
						// touch both in the same order.
						selectedPaths.add(files.get(position).getPath());
						selectedOldPaths.add(files.get(position).getOldPath());
						singleFileAction = true;
						unhideSelected();
					}
				});
				builder.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				// The options dialog closes as soon as the confirmation is shown. The confirmation
				// still holds position through the captured variable.
				dialog.dismiss();
			}
		});

		layOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// Opens the file through a FileProvider content URI (authority is the package
					// name plus ".provider") with read permission granted. If no app handles
					// ACTION_VIEW, a toast is shown instead.
					Uri data = FileProvider.getUriForFile(Activity_File_Hidden.this, getPackageName() + ".provider", new File(files.get(position).getPath()));

					Intent intent = new Intent(Intent.ACTION_VIEW, data);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					startActivity(intent);

				} catch (ActivityNotFoundException e) {
					Toast.makeText(Activity_File_Hidden.this, getString(R.string.strUnknownFileType), Toast.LENGTH_SHORT).show();
				}

				dialog.dismiss();
			}
		});

		layShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local list shadows the files field, so the row's path is read through
				// Activity_File_Hidden.this.files.
				ArrayList<File> files = new ArrayList<>();
				files.add(new File(Activity_File_Hidden.this.files.get(position).getPath()));
				FileUtils.shareImageFiles(Activity_File_Hidden.this, files);
				dialog.dismiss();
			}
		});

		layDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Hidden.this);
				builder.setMessage(getString(R.string.strAreYouSureYouWantToDelete) + " " + files.get(position).getTitle() + "?");
				builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Single-file delete reuses the batch task through the selection lists,
						// and sets singleFileAction so the task does not finish the activity.
						selectedPaths.add(files.get(position).getPath());
						selectedOldPaths.add(files.get(position).getOldPath());
						singleFileAction = true;
						new DeleteFilesTask().execute();
					}
				});
				builder.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Adds the row to, or removes it from, both lists by value, then refreshes the count label and
	 * the select-all icon. The icon is checked only when every row is selected.
	 */
	private void toggleSelection(int position) {
		if (selectedPaths.contains(files.get(position).getPath())) {
			selectedPaths.remove(files.get(position).getPath());
			selectedOldPaths.remove(files.get(position).getOldPath());
		} else {
			selectedPaths.add(files.get(position).getPath());
			selectedOldPaths.add(files.get(position).getOldPath());
		}

		String text = "Select Files" + " (" + selectedPaths.size() + "/" + files.size() + ")";
		selectImagesText.setText(text);

		if (selectedPaths.size() == files.size()) {
			selectAllImage.setImageResource(R.drawable.ic_check);
		} else {
			selectAllImage.setImageResource(R.drawable.ic_uncheck);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Acts on whatever selectedPaths holds when confirmed. The task itself does not check for an
	 * empty selection.
	 */
	private void confirmDelete() {

		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Hidden.this);
		builder.setTitle("Delete file");
		builder.setMessage("Are you sure you want to delete selected files?");
		builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteFilesTask().execute();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Queries the hidden-file rows for folderName under the files folder constant. Each row
	 * becomes a FileItem whose path is the stored new name and whose old path is the stored old
	 * name.
	 */
	private void loadFiles() {
		files = new ArrayList<>();

		Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.filesFolderName);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				int index = cursor.getColumnIndex("HiddenFilesColumnID");
				String id = String.valueOf(cursor.getInt(index));

				index = cursor.getColumnIndex("HiddenFilesNewName");
				String newName = cursor.getString(index);

				index = cursor.getColumnIndex("HiddenFilesOldName");
				String oldName = cursor.getString(index);


				// The fourth argument is the cursor's total row count, so every item in this
				// folder gets the same value.
				FileItem item = new FileItem(id, FileUtils.getFileName(newName), newName, String.valueOf(cursor.getCount()), oldName);
				files.add(item);

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		// The adapter is attached on the first load and only notified after that, so the list
		// keeps its adapter across resumes.
		if (listView.getAdapter() == null) {
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		noFilesLayout.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
		invalidateOptionsMenu();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (selectionMode) {
			selectionMode = false;
			floatingButton.show();
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		} else {
			selectionMode = true;
			floatingButton.hide();
			bottomMenuLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			listView.setOnItemLongClickListener(null);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
			}

			if (editMenuItem != null) {
				editMenuItem.setVisible(false);
			}
			toggleSelection(position);
		}

		// Consumed, so the list does not also deliver a tap that would deselect the row.
		return true;
	}

	/**
	 * Deletes each selected hidden file on a background thread and removes its database row only
	 * when File.delete reports success. The returned flag is overwritten for each file, so it ends
	 * up as the outcome of the last one.
	 */
	private class DeleteFilesTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_File_Hidden.this);
			progressDialog.setTitle("Deleting file");
			progressDialog.setMessage("Please wait..");
			// Non-cancelable, so the user cannot interact with the list while the selection lists
			// are being read in the background.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			boolean success = false;
			for (int i = 0; i < selectedPaths.size(); i++) {
				String path = selectedPaths.get(i);
				File file = new File(path);
				boolean deleted = file.delete();
				if (deleted) {
					success = true;
					database.deleteHiddenFile(path);
				} else {
					success = false;
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both lists are replaced before loadFiles and onBackPressed run, so neither sees the
			// deleted paths as selected.
			selectedPaths = new ArrayList<>();
			selectedOldPaths = new ArrayList<>();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			loadFiles();

			// The same rule as the unhide task: a batch delete leaves selection mode, while a
			// single-file delete sets singleFileAction so the screen is not finished.
			if (!singleFileAction) {
				onBackPressed();
			}
			singleFileAction = false;
		}
	}

	/**
	 * Moves each selected hidden file back to its stored original location, showing a donut
	 * progress dialog. It reads selectedPaths and selectedOldPaths pair by pair at the same index.
	 */
	private class UnhideFilesTask extends AsyncTask<String, String, Boolean> {
		Dialog progressDialog;
		DonutProgress donutProgress;
		TextView textViewTitle;
		TextView textViewSubText;
		TextView textViewNumberOfFiles;

		long totalLength = 0;
		long copiedLength = 0;
		long lastTimeMillis = 0;

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(Activity_File_Hidden.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);

			donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
			textViewTitle = (TextView) progressDialog.findViewById(R.id.textViewTitle);
			textViewTitle.setText(getString(R.string.decrypting));
			textViewSubText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
			textViewNumberOfFiles = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

			// The byte total is summed once before any work starts, and it is the denominator for
			// the percentage shown in onProgressUpdate.
			totalLength = 0;
			for (int i = 0; i < selectedPaths.size(); i++) {
				File file = new File(selectedPaths.get(i));
				totalLength += file.length();
			}

			donutProgress.setMax(100);
			String totalFormat = FileUtils.formatSize(totalLength);
			textViewSubText.setText("0/".concat(totalFormat));
			// The file counter starts at "1/N", where N is the selection size.
			textViewNumberOfFiles.setText("1/".concat(String.valueOf(selectedPaths.size())));
			donutProgress.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			for (int i = 0; i < selectedPaths.size(); i++) {

				String path = selectedPaths.get(i);
				// The destination is FileUtils.getFreeFilePath applied to the stored original
				// path. Missing parent folders are created, and the mkdirs result is only logged.
				String oldPath = FileUtils.getFreeFilePath(selectedOldPaths.get(i));

				File parentDir = new File(oldPath).getParentFile();
				if (parentDir != null && !parentDir.exists()) {
					boolean created = parentDir.mkdirs();
					Log.d("PARENT", String.valueOf(created));
				}

				String name = FileUtils.getFileName(oldPath);
				boolean success = false;

				// The status returned by isInSavedRoot picks the strategy. With 0, the file is
				// only renamed. With 1, a rename is tried and a copy-then-delete is the fallback.
				// For any other value, the file and its database row are left as they are.
				int status = FileUtils.isInSavedRoot(Activity_File_Hidden.this, oldPath);
				if (status == 0) {
					File file = new File(path);
					// In this branch, progress is counted and published before the rename,
					// whatever its outcome.
					copiedLength += file.length();
					publishProgress(String.valueOf((i + 1)), String.valueOf(totalLength), String.valueOf(copiedLength));
					success = file.renameTo(new File(oldPath));
					if (success) {
						FileUtils.scanMediaFile(Activity_File_Hidden.this, oldPath);
						database.deleteHiddenFile(path);
					}
				} else if (status == 1) {
					File file = new File(path);
					success = file.renameTo(new File(oldPath));
					if (success) {
						copiedLength += file.length();
						publishProgress(String.valueOf((i + 1)), String.valueOf(totalLength), String.valueOf(copiedLength));
					} else {
						// rename failed: copy the content, then delete the hidden copy
						boolean isSuccess = false;
						// With no stored tree URI, the fallback copies with plain file streams.
						// With one, it writes through a DocumentFile created under the
						// destination's parent folder.
						String extUri = FileUtils.getStringPref(Activity_File_Hidden.this, AppConstants.extUriTreeKey, "");
						if (extUri.equals("")) {
							try (InputStream in = new FileInputStream(path);
										OutputStream out = new FileOutputStream(oldPath)) {
								// Uses an 8 KB buffer. lastTimeMillis is shared across files, so
								// progress is published at most once per progressUpdateInterval
								// for the whole run, not once per file.
								byte[] buf = new byte[8192];
								int len;
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
									copiedLength = copiedLength + len;
									long currentTimeMillis = System.currentTimeMillis();
									if ((currentTimeMillis - lastTimeMillis) > AppConstants.progressUpdateInterval) {
										lastTimeMillis = currentTimeMillis;
										publishProgress(String.valueOf((i + 1)), String.valueOf(totalLength), String.valueOf(copiedLength));
									}
								}
								in.close();
								out.close();
								isSuccess = true;

							} catch (IOException e) {
								isSuccess = false;
								// Removes the partial copy left at the destination when the copy
								// fails midway.
								new File(oldPath).delete();
								e.printStackTrace();
							}

						} else {
							// The parent is everything before the last '/', for example
							// "/storage/x/Pictures/a.jpg" gives "/storage/x/Pictures". The file is
							// created there under the destination's name with an empty MIME type.
							DocumentFile parentDocument = FileUtils.findDocumentFile(oldPath.substring(0, oldPath.lastIndexOf("/")), Activity_File_Hidden.this);
							DocumentFile restoredFile = parentDocument.createFile("", name);
							if (restoredFile != null) {
								Uri uri = restoredFile.getUri();
								try (InputStream in = new FileInputStream(path);
											OutputStream out = getContentResolver().openOutputStream(uri)) {

									if (out != null) {
										byte[] buf = new byte[8192];
										int len;
										while ((len = in.read(buf)) > 0) {
											out.write(buf, 0, len);
											copiedLength = copiedLength + len;
											long currentTimeMillis = System.currentTimeMillis();
											if ((currentTimeMillis - lastTimeMillis) > AppConstants.progressUpdateInterval) {
												lastTimeMillis = currentTimeMillis;
												publishProgress(String.valueOf((i + 1)), String.valueOf(totalLength), String.valueOf(copiedLength));
											}
										}
										in.close();
										out.close();
										isSuccess = true;
									} else {
										isSuccess = false;
									}

								} catch (IOException e) {
									isSuccess = false;
									// Removes the partly written document after a failed copy.
									restoredFile.delete();
									e.printStackTrace();
								}

							} else {
								isSuccess = false;
							}
						}

						// The hidden copy is deleted only after a complete copy, and success needs
						// that delete to succeed too. Otherwise the database row stays and the
						// file remains listed.
						if (isSuccess) {
							boolean deleted = file.delete();
							if (deleted) {
								success = true;
							}
						}
					}

					// On success the restored file is passed to the media scanner, and the
					// database row is removed using the hidden path.
					if (success) {
						FileUtils.scanMediaFile(Activity_File_Hidden.this, oldPath);
						database.deleteHiddenFile(path);
					}
				}


			}
			return false;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			try {
				String numberOfFiles = values[0];
				String totalFormat = FileUtils.formatSize(Long.parseLong(values[1]));
				String progressFormat = FileUtils.formatSize(Long.parseLong(values[2]));
				// The percentage is copied * 100 / total, for example 3 MB of 12 MB gives 25. A
				// total of 0 makes the division throw, and the catch leaves the dialog unchanged.
				long progress = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);
				donutProgress.setProgress(progress);
				textViewSubText.setText(progressFormat.concat("/").concat(totalFormat));
				// The denominator is read from selectedPaths, which onPostExecute replaces only
				// after the background work has finished.
				textViewNumberOfFiles.setText(numberOfFiles.concat("/").concat(String.valueOf(selectedPaths.size())));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both lists are reset before reloading, so onBackPressed and later actions start with
			// an empty selection.
			selectedPaths = new ArrayList<>();
			selectedOldPaths = new ArrayList<>();
			loadFiles();
			adapter.notifyDataSetChanged();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Batch actions run in selection mode, so onBackPressed here only leaves selection
			// mode and clears both lists. Single-file actions set singleFileAction to skip this,
			// because outside selection mode onBackPressed would finish the activity.
			if (!singleFileAction) {
				onBackPressed();
			}
			singleFileAction = false;
		}
	}

	/**
	 * The single-file dialog adds its file before calling this, so only the bottom-menu path can
	 * reach the empty-selection toast.
	 */
	private void unhideSelected() {
		if (selectedPaths.size() == 0) {
			Toast.makeText(this, "No files selected", Toast.LENGTH_SHORT).show();
		} else {
			new UnhideFilesTask().execute();
		}
	}

	/**
	 * Maps indexes 0 to 24 to their styles. Any other index calls no setTheme, so the activity
	 * keeps its default theme. It must run before setContentView, as onCreate does.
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

	/**
	 * The banner view comes from the inflated layout, so this must run after setContentView. The
	 * view is made visible only once an ad has loaded.
	 */
	private void loadBannerAd() {
		bannerAd = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);
		bannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				bannerAd.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
	}

	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		// The interstitial is requested on demand and shown as soon as it loads. A failed load
		// only logs the message and clears the field.
		InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				Activity_File_Hidden.this.interstitialAd = interstitialAd;
				showInterstitialAd();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
				interstitialAd = null;
			}
		});
	}

	/**
	 * Does nothing when no ad is held. Once the ad has shown, the callback clears the reference,
	 * so each loaded ad is shown only once.
	 */
	private void showInterstitialAd() {
		if (interstitialAd != null) {
			interstitialAd.show(this);
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
				}

				@Override
				public void onAdShowedFullScreenContent() {
					interstitialAd = null;
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// The banner is destroyed only if loadBannerAd assigned it, which depends on the network
		// and purchase checks in onCreate.
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		super.onDestroy();
	}
}
