/*
 * Shows the videos hidden in one vault folder as a grid and lets the user select several of them
 * to unhide, delete or share. onCreate applies the stored theme, reads the folder name from the
 * intent and wires the views; onResume then calls refreshVideos, which rebuilds the videos list
 * from the database and redraws the grid through videoAdapter. A long press or the edit menu item
 * turns on selection mode, and from then on taps fill the paired selectedPaths and
 * selectedOldPaths lists that the adapter, the select-all control and both background tasks read.
 * DeleteVideosTask and RestoreVideosTask run on AsyncTask threads and end by reloading the list
 * and calling onBackPressed. Banner and interstitial ads load only when a network is available and
 * the purchase preference is empty.
 */
package com.dev.applicationlock.vault.videos;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Videos_Hidden extends BaseActivity
		implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Filters the database query for this screen and is forwarded as FOLDER_NAME to the gallery
	 * and single-video activities; it stays empty when the intent carries no extras.
	 */
	String folderName 	= "";
	GridView gridView;
	TextView selectCountText;
	RelativeLayout noPhotoLayout;
	LinearLayout bottomMenu;
	LinearLayout topLayout;
	LinearLayout hideLayout;
	LinearLayout deleteLayout;
	LinearLayout shareLayout;
	ImageView selectAllIcon;
	ImageView hideIcon;
	ImageView deleteIcon;
	ImageView shareIcon;
	AppLockDatabase database;
	/**
	 * Pixel width and height of each square grid cell; onCreate replaces the default of 100 with a
	 * size fitted to the screen.
	 */
	int itemSize 		= 100;
	/**
	 * While true, the bottom menu and top bar are shown and an item tap toggles that item's
	 * selection instead of opening the viewer.
	 */
	boolean selectionMode 	= false;
	FloatingActionButton fab;
    /**
     * Replaced by a new list on each refreshVideos call; the adapter and the click handlers index
     * it by grid position.
     */
    ArrayList<FileItem> videos = new ArrayList<>();
	/**
	 * selectedPaths holds hidden paths, and selectedOldPaths holds the original paths at the same
	 * indexes.
	 */
	ArrayList<String> selectedPaths = new ArrayList<>();
	ArrayList<String> selectedOldPaths = new ArrayList<>();
	MenuItem menuEdit;
	AdView bannerAdView;
	/**
	 * Holds a loaded interstitial until it is shown; it is set back to null once the ad shows or
	 * fails to load.
	 */
	private InterstitialAd interstitialAd;
	int themeIndex,accentColor;
	SharedPreferences prefs;


	/**
	 * Maps themeIndex values 0 through 24 to a style, and any other value keeps the current theme;
	 * it has to run before setContentView so the inflated views pick up the chosen style.
	 */
	private void applyTheme() {
		if(themeIndex==0){
			setTheme(R.style.AppThemeForAll);
		}
		if(themeIndex==1){
			setTheme(R.style.AppThemeForAll1);

		}
		if(themeIndex==2){
			setTheme(R.style.AppThemeForAll2);

		}
		if(themeIndex==3){
			setTheme(R.style.AppThemeForAll3);

		}
		if(themeIndex==4){
			setTheme(R.style.AppThemeForAll4);

		}
		if(themeIndex==5){
			setTheme(R.style.AppThemeForAll5);

		}
		if(themeIndex==6){
			setTheme(R.style.AppThemeForAll6);

		}
		if(themeIndex==7){
			setTheme(R.style.AppThemeForAll7);

		}
		if(themeIndex==8){
			setTheme(R.style.AppThemeForAll8);

		}
		if(themeIndex==9){
			setTheme(R.style.AppThemeForAll9);

		}
		if(themeIndex==10){
			setTheme(R.style.AppThemeForAll10);

		}
		if(themeIndex==11){
			setTheme(R.style.AppThemeForAll11);

		}
		if(themeIndex==12){
			setTheme(R.style.AppThemeForAll12);

		}
		if(themeIndex==13){
			setTheme(R.style.AppThemeForAll13);

		}
		if(themeIndex==14){
			setTheme(R.style.AppThemeForAll14);

		}
		if(themeIndex==15){
			setTheme(R.style.AppThemeForAll15);

		}
		if(themeIndex==16){
			setTheme(R.style.AppThemeForAll16);

		}
		if(themeIndex==17){
			setTheme(R.style.AppThemeForAll17);

		}
		if(themeIndex==18){
			setTheme(R.style.AppThemeForAll18);

		}
		if(themeIndex==19){
			setTheme(R.style.AppThemeForAll19);

		}
		if(themeIndex==20){
			setTheme(R.style.AppThemeForAll20);

		}
		if(themeIndex==21){
			setTheme(R.style.AppThemeForAll21);

		}
		if(themeIndex==22){
			setTheme(R.style.AppThemeForAll22);

		}
		if(themeIndex==23){
			setTheme(R.style.AppThemeForAll23);

		}
		if(themeIndex==24){
			setTheme(R.style.AppThemeForAll24);

		}
	}

	/**
	 * Reads videos and selectedPaths directly, so notifyDataSetChanged must follow any change to
	 * either list.
	 */
	private BaseAdapter videoAdapter = new BaseAdapter() {
		
		@Override
		@SuppressLint({"ViewHolder", "InflateParams"})
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled cell is reused as it is, and everything below resets its state so the
			// cell shows the item at this position.
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent,false);
			}
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// Cells are forced square at itemSize so they line up with the column width set in
			// onCreate.
			params.height = params.width = itemSize;
			convertView.setLayoutParams(params);
			
			ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.imageView2);
			ImageView checkBox = (ImageView) convertView.findViewById(R.id.checkBox1);
			ImageView playIcon = (ImageView) convertView.findViewById(R.id.imageViewPlay);
			
			playIcon.setVisibility(View.VISIBLE);
			
			// The check overlay shows only when this item's hidden path is in selectedPaths;
			// contains scans the list, so each cell costs time in proportion to the selection
			// size.
			int visibility = (selectedPaths.contains(videos.get(position).getPath())) ? View.VISIBLE : View.GONE;
			selectedIcon.setVisibility(visibility);
			checkBox.setVisibility(visibility);
			
			ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);
			try {
				String videoPath = videos.get(position).getPath();

				// Glide decodes a preview frame from the hidden file, shows the grey placeholder
				// while loading and the video placeholder if decoding fails.
				Glide.with(convertView.getContext())
						.load(new File(videoPath))
						.centerCrop()
						.placeholder(R.drawable.ic_placeholder_grey)
						.error(R.drawable.ic_video_placeholder)
						.into(img);
			} catch (Exception e) {
				e.printStackTrace();
			}


			return convertView;
		}
	    
	    @Override
	    public long getItemId(int position) {
	        // The grid's callers work from the position and the videos list, so the id and the
	        // item object are not used.
	        return 0;
	    }
	    
	    @Override
	    public Object getItem(int position) {
	        return null;
	    }
	    
	    @Override
	    public int getCount() {
	        return videos.size();
	    }
	};

	/**
	 * Deletes the selected hidden files from disk while a non-cancelable dialog blocks the screen.
	 */
	private class DeleteVideosTask extends AsyncTask<String, String, Boolean>{
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_Videos_Hidden.this);
			progressDialog.setTitle("Deleting video");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean status = false;
			
			for(int i = 0; i < selectedPaths.size(); i++){
				String videoPath = selectedPaths.get(i);
				File f = new File(videoPath);
				// A database row is removed only when its file was deleted, so a file that could
				// not be deleted stays listed; status keeps only the last file's outcome, and
				// onPostExecute does not read it.
				status = f.delete();
				if(status){
					database.deleteHiddenFile(videoPath);
				}
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// The list is reloaded first so deleted rows disappear, then onBackPressed clears the
			// selection lists; the bottom menu that starts this task is shown only in selection
			// mode.
			refreshVideos();
			onBackPressed();
		}
	}

	/**
	 * Asks for confirmation before starting DeleteVideosTask; the negative button does nothing
	 * beyond the dialog's own dismissal.
	 */
	private void showDeleteDialog() {
		new AlertDialog.Builder(this)
		.setTitle("Delete video")
		.setMessage("Are you sure you want to delete selected videos?")
		.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        new DeleteVideosTask().execute();
		    }
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { }
		})
		.show();
	}
	/**
	 * Moves each selected hidden file back to its original folder, first by rename and, in the
	 * second location case, by copying when the rename fails, while a donut dialog shows the byte
	 * total and the current file index.
	 */
	private class RestoreVideosTask extends AsyncTask<String, String, Boolean>{
		Dialog progressDialog;
		DonutProgress progressBar;
		TextView titleText,subText,countText;
		
		/**
		 * totalBytes is summed once before the work starts, bytesCopied grows across all files,
		 * and lastUpdateTime throttles progress updates during stream copies.
		 */
		long totalBytes 		= 0;
		long bytesCopied 		= 0;
		long lastUpdateTime = 0;
		
		@Override
		protected void onPreExecute() {
			
			progressDialog = new Dialog(Activity_Videos_Hidden.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);
			
			progressBar = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
			titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
			titleText.setText(Activity_Videos_Hidden.this.getString(R.string.decrypting));
			subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
			countText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);
			
			// Sizes are summed before anything moves; File.length gives 0 for a path that does not
			// exist, so such a file adds nothing.
			for(int i = 0; i < selectedPaths.size(); i++){
				totalBytes += new File(selectedPaths.get(i)).length();
			}
			
			progressBar.setMax(100);
			subText.setText("0/".concat(FileUtils.formatSize(totalBytes)));
			// The counter starts at 1 of N because the first file is in progress as soon as the
			// dialog appears.
			countText.setText("1/".concat(String.valueOf(selectedPaths.size())));
			progressBar.setProgress(0f);
			
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean status = false;
			
			// selectedOldPaths.get(i) must be the original location of selectedPaths.get(i). Every
			// writer of the two lists adds and removes entries as a pair to keep these indexes
			// aligned.
			for(int i = 0; i < selectedPaths.size(); i++){
				
				String hiddenPath = selectedPaths.get(i);
				String oldPath = FileUtils.getFreeFilePath(selectedOldPaths.get(i));
				File newFile = new File(oldPath);
				
				// The original folder may no longer exist, so its directories are recreated before
				// the rename or copy targets it.
				File parent = newFile.getParentFile();
				if(parent != null && !parent.exists()){
					boolean parentStatus = parent.mkdirs();
					Log.d("PARENT", String.valueOf(parentStatus));
				}
				
				String fileName = FileUtils.getFileName(oldPath);
				// Only results 0 and 1 are handled; any other value skips the file, leaving it
				// hidden with its row in place and its bytes uncounted, so the bar can end below
				// 100.
				int fileLocation = FileUtils.isInSavedRoot(Activity_Videos_Hidden.this, oldPath);
				
				if(fileLocation == 0){
					// Here the progress is published before the rename, so the file's bytes are
					// counted even if the rename fails.
					bytesCopied += new File(hiddenPath).length();
					publishProgress(String.valueOf(i+1),String.valueOf(totalBytes),String.valueOf(bytesCopied));
					// On failure the file stays at its hidden path and keeps its database row.
					status = new File(hiddenPath).renameTo(new File(oldPath));
					
					if(status){
						FileUtils.scanMediaFile(Activity_Videos_Hidden.this, oldPath);
						database.deleteHiddenFile(hiddenPath);
					}
				}else if(fileLocation == 1){
					// The length is read before the rename moves the file away.
					long length = new File(hiddenPath).length();
					status = new File(hiddenPath).renameTo(new File(oldPath));
					
					if(status){
						bytesCopied += length;
						publishProgress(String.valueOf(i+1),String.valueOf(totalBytes),String.valueOf(bytesCopied));
					}else{
						// A stored tree URI under extUriTreeKey selects the DocumentFile copy
						// path; with no URI stored, a plain stream copy to oldPath is used.
						boolean useOldMethod = true;
						boolean copied = false;
						
						if(!FileUtils.getStringPref(Activity_Videos_Hidden.this, AppConstants.extUriTreeKey, "").equals("")){
							useOldMethod = false;
						}
						
						if(useOldMethod){
					        try (InputStream in = new FileInputStream(hiddenPath);
									OutputStream out = new FileOutputStream(oldPath)) {
								
								byte[] buffer = new byte[8192];
								int len;
								
								while ((len = in.read(buffer)) > 0) {
									out.write(buffer, 0, len);
									// Bytes are added as they are written, so after a failed copy
									// the bytes already written stay in bytesCopied.
									bytesCopied = bytesCopied + len;
									//  The publishProgress() method triggers onProgressUpdate() to be
									//  called on the UI thread
									long timeMilliUpdate = System.currentTimeMillis();
									
									// Progress is published only when more than
									// AppConstants.progressUpdateInterval milliseconds have passed since
									// the last update, rather than once per 8 KB buffer.
									if((timeMilliUpdate - lastUpdateTime) > AppConstants.progressUpdateInterval){
										lastUpdateTime = timeMilliUpdate;
										publishProgress(String.valueOf(i+1),String.valueOf(totalBytes),String.valueOf(bytesCopied));
									}
								}
								
								in.close();
								out.close();
								
								copied = true;
							} catch (IOException e) {
								// On a read or write error the partial copy at oldPath is removed
								// and the hidden file is kept.
								new File(oldPath).delete();
								e.printStackTrace();
							}
						}else{
							// The parent folder is the part of oldPath before its last slash and
							// is resolved as a DocumentFile; the new file takes the name from
							// oldPath, which may already be the free name.
							DocumentFile sdDir = FileUtils.findDocumentFile(oldPath.substring(0, oldPath.lastIndexOf("/")), Activity_Videos_Hidden.this);
							DocumentFile sdFile = sdDir.createFile("", fileName);
							
							if(sdFile != null){
						        try (InputStream in = new FileInputStream(hiddenPath);
										OutputStream out = getContentResolver().openOutputStream(sdFile.getUri())) {
									
									// When the resolver returns no stream, copied stays false and
									// the hidden file is left where it is.
									if(out != null){
										byte[] buffer = new byte[8192];
										int len;
										
										while ((len = in.read(buffer)) > 0) {
											out.write(buffer, 0, len);
											bytesCopied = bytesCopied + len;
											//  The publishProgress() method triggers onProgressUpdate() to be
											//  called on the UI thread
											long timeMilliUpdate = System.currentTimeMillis();
											
											if((timeMilliUpdate - lastUpdateTime) > AppConstants.progressUpdateInterval){
												lastUpdateTime = timeMilliUpdate;
												publishProgress(String.valueOf(i+1),String.valueOf(totalBytes),String.valueOf(bytesCopied));
											}
										}
										
										in.close();
										out.close();
										
										copied = true;
									}
								} catch (IOException e) {
									sdFile.delete();
									e.printStackTrace();
								}
							}
						}
				        
				        // The copy only counts as restored once the hidden file is removed
				        if(copied && new File(hiddenPath).delete()){
				        	status = true;
				        }
					}
					
					// Success means the file now sits at oldPath: the media scan indexes it there,
					// and removing the row drops it from this vault list on the next refresh.
					if(status){
						FileUtils.scanMediaFile(Activity_Videos_Hidden.this, oldPath);
						database.deleteHiddenFile(hiddenPath);
					}
				}
				
			}
			
			// onPostExecute ignores this value.
			return false;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			
			try {
				long prog = 0;
				
				String currentFile = progress[0];
				String totalSize = FileUtils.formatSize(Long.parseLong(progress[1]));
				String progressSize = FileUtils.formatSize(Long.parseLong(progress[2]));
				
				// Percent of all selected bytes; for example 31457280 copied of 125829120 gives
				// 31457280*100/125829120 = 25. If totalBytes is 0 the division throws, and the
				// catch leaves the dialog as it was.
				prog = ((Long.parseLong(progress[2]) * 100) / Long.parseLong(progress[1]));
				
				progressBar.setProgress(prog);
				subText.setText(progressSize.concat("/").concat(totalSize));
				// The denominator is still the full selection, because the lists are only replaced
				// in onPostExecute.
				countText.setText(currentFile.concat("/").concat(String.valueOf(selectedPaths.size())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// The lists are replaced before the refresh so the redrawn grid shows no checks;
			// onBackPressed then leaves selection mode.
			selectedPaths = new ArrayList<String>();
			selectedOldPaths = new ArrayList<String>();
			
			refreshVideos();
			
			videoAdapter.notifyDataSetChanged();
			
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			onBackPressed();
		}
	}

	/**
	 * On this screen the hide button is relabelled as unhide, so it restores the selected videos
	 * to their original paths, under a free name there when one is taken.
	 */
	private void onHideClicked() {
		if(selectedPaths.size() == 0){
			Toast.makeText(Activity_Videos_Hidden.this, "No videos selected", Toast.LENGTH_SHORT).show();
		}else{
			new RestoreVideosTask().execute();
		}
	}
	
	/**
	 * Treats the large and xlarge screen-size buckets as tablets.
	 */
	private boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	/**
	 * Rebuilds videos from the database rows for this folder in the videos category; each FileItem
	 * pairs the hidden path with the original path that a restore uses.
	 */
	private void refreshVideos() {
        videos = new ArrayList<FileItem>();
		Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.videosFolderName);
		
		if(cursor != null && cursor.moveToFirst()){
			do{
				String fileId = String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID")));
				String newPath = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
				String oldPath = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
				// This is the cursor's full row count, so every item in one refresh carries the
				// same value.
				String itemCount = String.valueOf(cursor.getCount());
				
				videos.add(new FileItem(fileId,FileUtils.getFileName(newPath),newPath,itemCount,oldPath));
				
			}while (cursor.moveToNext());
		}
		if(cursor != null){
			cursor.close();
		}
		
		// The first call attaches the adapter and later calls only notify it, so the grid keeps
		// its scroll position.
		if(gridView.getAdapter() == null){
			gridView.setAdapter(videoAdapter);
		}else{
			videoAdapter.notifyDataSetChanged();
		}
		
		noPhotoLayout.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
		// Re-runs onCreateOptionsMenu so the edit item's visibility follows the new list size.
		invalidateOptionsMenu();
	}
	
	/**
	 * Shares the files at their hidden paths, not at their original locations.
	 */
	private void shareSelected() {
		FileUtils.shareVideoPaths(Activity_Videos_Hidden.this, selectedPaths);
	}

	/**
	 * The banner is made visible only after an ad loads, so a failed request never shows the view.
	 */
	private void loadBannerAd(){
		bannerAdView=(AdView)findViewById(R.id.adView);
		// Request an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAdView.loadAd(adRequest);
		bannerAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				bannerAdView.setVisibility(View.VISIBLE);
			}
		});
	}



	/**
	 * The ad is shown as soon as it loads; because loading is asynchronous, it can appear while
	 * the restore dialog is already running.
	 */
	private void loadInterstitialAd(){
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this,getString(R.string.adsInterstitialID), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd ad) {
						interstitialAd = ad;
						showInterstitialAd();
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
						interstitialAd = null;
					}
				});
	}
	/**
	 * The reference is cleared once the ad has shown, so a single loaded ad is shown at most once.
	 */
	private void showInterstitialAd(){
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
	/**
	 * Adds or removes the hidden path together with its original path, then updates the counter
	 * and the select-all icon; with 4 videos and 3 selected, tapping the fourth gives Select
	 * Videos(4/4) and the check icon.
	 */
	private void toggleSelection(int position) {
		if(selectedPaths.contains(videos.get(position).getPath())){
			selectedPaths.remove(videos.get(position).getPath());
			selectedOldPaths.remove(videos.get(position).getOldPath());
		}else{
			selectedPaths.add(videos.get(position).getPath());
			selectedOldPaths.add(videos.get(position).getOldPath());
		}
		
		selectCountText.setText("Select Videos(" + selectedPaths.size() + "/" + videos.size() + ")");
		
		selectAllIcon.setImageResource((selectedPaths.size() == videos.size()) 
				? R.drawable.ic_check : R.drawable.ic_uncheck);
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * In selection mode this clears the selection and restores the normal screen, and it finishes
	 * the activity only when selection mode is already off.
	 */
	@Override
	public void onBackPressed() {
		if(selectionMode){
			
			selectedPaths.clear();
			selectedOldPaths.clear();
			videoAdapter.notifyDataSetChanged();
			selectionMode = false;
			fab.show();
			bottomMenu.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			// The long-press listener is removed on entering selection mode and registered again
			// here.
			gridView.setOnItemLongClickListener(this);
			if (getSupportActionBar()!= null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			}
			if(menuEdit != null){
				menuEdit.setVisible(true);
			}
		}else{
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.layHide:
			// The ad request runs in the background and the restore starts at once, without
			// waiting for the ad.
			if (FileUtils.isNetworkAvailable(this) && FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey,"").equals("")) {
				loadInterstitialAd();
			}
			onHideClicked();
			break;
			
		case R.id.layDelete:
			showDeleteDialog();
			break;
			
		case R.id.layShare:
			shareSelected();
			break;

		default:
			break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The preferences are read here because applyTheme must set the theme before
		// setContentView inflates the layout.
		prefs = getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
		themeIndex = prefs.getInt(AppConstants.selectedAppNumberKey, 0);
		accentColor = prefs.getInt(AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
		applyTheme();
        setContentView(R.layout.vault_activity_images_hidden);
        if (getSupportActionBar()!= null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		database = new AppLockDatabase(this);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);

		fab = findViewById(R.id.fab);
		fab.setBackgroundTintList(new ColorStateList(
				new int[][]{new int[]{0}}, new int[]{(accentColor)}));
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the gallery folders screen for the same folder name; onResume reloads the
				// list when the user comes back.
				Intent intent = new Intent(Activity_Videos_Hidden.this, Activity_Videos_Gallery_Folders.class);
				intent.putExtra("FOLDER_NAME", folderName);
				startActivity(intent);
			}
		});

        // The fab listener reads folderName when it is clicked, so setting the field here still
        // reaches it.
        Bundle extras = getIntent().getExtras();
		if(extras != null){
			folderName = extras.getString("FOLDER_NAME");
			setTitle(folderName);
		}
		
        gridView = (GridView) findViewById(R.id.gridView1);
        
        TextView txtNoPhoto = (TextView) findViewById(R.id.textViewNoPhoto);
		ImageView imgNoPhoto = (ImageView) findViewById(R.id.imageViewNoPhoto);

        txtNoPhoto.setText(getResources().getString(R.string.strNoHiddenVideoFound));
        imgNoPhoto.setBackgroundResource(R.drawable.ic_video_no);
        
        // Three columns on phones and five on tablets; with a 1080 px wide display and dpToPx(1)
        // equal to 3, the size is (1080 - 4*3)/3 = 356 px.
        int n = 3;
        if(isTablet(this)){
        	n = 5;
        }
        itemSize 	=  (ApplicationOwnGallery.displaySize.x - (n+1)*ApplicationOwnGallery.dpToPx(1.0f)) / n;
		gridView.setColumnWidth(itemSize);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(selectionMode){
					toggleSelection(position);
				}else{
					// Outside selection mode the tapped grid position is passed on as POSITION
					// along with the folder name.
					Intent intent = new Intent(Activity_Videos_Hidden.this, Activity_Videos_Hidden_Single.class);
					intent.putExtra("FOLDER_NAME", folderName);
					intent.putExtra("POSITION", position);
					startActivity(intent);
				}
			}
		});
		gridView.setOnItemLongClickListener(this);
		
		topLayout = (LinearLayout) findViewById(R.id.layTop);
		topLayout.setVisibility(View.GONE);
		
		bottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
		// Reads the same accent colour preference again to tint the bottom menu.
		int colorPrimary = prefs.getInt(AppConstants.selectedAppColorKey, ContextCompat.getColor(Activity_Videos_Hidden.this, R.color.colorPrimary));
		bottomMenu.setBackgroundColor(colorPrimary);
		bottomMenu.setVisibility(View.GONE);
		
		hideLayout 	 = (LinearLayout) findViewById(R.id.layHide);
		hideLayout.setOnClickListener(this);
		
		deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
		deleteLayout.setOnClickListener(this);
		
		shareLayout  = (LinearLayout) findViewById(R.id.layShare);
		shareLayout.setOnClickListener(this);
		
		selectCountText = (TextView) findViewById(R.id.textViewSelectImages);
		selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
		selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		hideIcon 	  = (ImageView) findViewById(R.id.imageViewHide);
		deleteIcon    = (ImageView) findViewById(R.id.imageViewDelete);
		shareIcon     = (ImageView) findViewById(R.id.imageViewShare);

		hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		
		selectAllIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If every video is already selected this clears the selection; otherwise it
				// rebuilds both lists from scratch, so a partial selection is never duplicated.
				if(selectedPaths.size() == videos.size()){
					selectedPaths = new ArrayList<String>();
					selectedOldPaths = new ArrayList<String>();
					selectAllIcon.setImageResource(R.drawable.ic_uncheck);
				}else{
					selectedPaths = new ArrayList<String>();
					selectedOldPaths = new ArrayList<String>();
					for(int i = 0; i < videos.size(); i++){
						selectedPaths.add(videos.get(i).getPath());
						selectedOldPaths.add(videos.get(i).getOldPath());
					}
					selectAllIcon.setImageResource(R.drawable.ic_check);
				}
				
				selectCountText.setText("Select Videos(" + selectedPaths.size() + "/" + videos.size() + ")");
				videoAdapter.notifyDataSetChanged();
			}
		});
		
		((TextView) findViewById(R.id.textViewHide)).setText(getResources().getString(R.string.strUnhide));
		hideIcon.setImageResource(R.drawable.ic_unlock);
		// Without a network or with a purchase recorded, bannerAdView stays null, and the pause,
		// resume and destroy handlers skip it.
		if (FileUtils.isNetworkAvailable(this) && FileUtils.getStringPref(this, AppConstants.proAppPurchasedKey,"").equals("")){
			loadBannerAd();
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		// The edit item is kept so that selection-mode code can hide it and show it again.
		menuEdit = menu.getItem(0);
		if(videos.size() == 0){
			menuEdit.setVisible(false);
		}else{
			menuEdit.setVisible(true);
		}
		
		return true;
	}

	@Override
	public void onDestroy() {
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
		super.onDestroy();
    }
	
	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(selectionMode){
			selectionMode = false;
			fab.show();
			bottomMenu.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		}else{
			
			// Entering selection mode hides the fab, shows both bars, disables long press and
			// hides the edit item, then selects the pressed item.
			selectionMode = true;
			fab.hide();
			bottomMenu.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			gridView.setOnItemLongClickListener(null);
			if (getSupportActionBar()!= null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
			}
			if(menuEdit != null){
				menuEdit.setVisible(false);
			}
			toggleSelection(position);
		}
		// The press is consumed, so no item click follows on release to toggle the item off again.
    	return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:
				onBackPressed();
				return true;
			
        case R.id.action_edit:
        	if(selectionMode){
        		
			}else{
				
				// The same selection-mode entry as a long press, except that nothing is
				// preselected, so the counter shows the current count, normally 0.
				selectionMode = true;
				fab.hide();
				bottomMenu.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
				gridView.setOnItemLongClickListener(null);
				if (getSupportActionBar()!= null) {
					getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
				}
				if(menuEdit != null){
					menuEdit.setVisible(false);
				}
				selectCountText.setText("Select Videos(" + selectedPaths.size() + "/" + videos.size() + ")");
	        	selectAllIcon.setImageResource(R.drawable.ic_uncheck);
			}
        	
			return true;
		
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onPause() {
		// The banner is paused before the activity pauses and resumed after it resumes, matching
		// the ad view's lifecycle.
		if (bannerAdView != null) {
			bannerAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		noPhotoLayout.setVisibility(View.VISIBLE);
		// Reloading on every resume picks up videos added from the gallery screen or changed in
		// the single-video screen.
		refreshVideos();
		if (bannerAdView != null) {
			bannerAdView.resume();
		}
	}
}
