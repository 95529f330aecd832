/*
 * Shows every launchable app that is not yet in the app-lock database and lets the user lock one
 * by flipping its switch. onCreate applies the saved theme, starts LoadAppsTask, and loads a
 * banner ad when online and no pro purchase is recorded. The task queries launcher activities off
 * the UI thread, sorts them by label, fills four parallel lists, drops packages already locked,
 * then attaches the adapter. packageNames and labels hold the full set, while filteredPackageNames
 * and filteredLabels hold the rows on screen, index for index. Search rebuilds the filtered pair,
 * and unlockApp removes a locked app from both pairs.
 */
package com.dev.applicationlock.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.dev.applicationlock.utils.FileUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Activity_UnLocked extends BaseActivity {

	/**
	 * Read from preferences in onCreate, before applyTheme uses it; the default is 0.
	 */
	int themeIndex;
	ListView appList;
	RelativeLayout emptyLayout;
	ProgressBar progressBar;
	AppLockDatabase lockDb;
	/**
	 * packageNames[i] and labels[i] always describe the same app, and the same holds for the
	 * filtered pair. Each pair must be changed together, or rows show the wrong label.
	 */
	ArrayList<String> packageNames = new ArrayList<String>();
	ArrayList<String> filteredPackageNames = new ArrayList<String>();
	ArrayList<String> labels = new ArrayList<String>();
	ArrayList<String> filteredLabels = new ArrayList<String>();
	/**
	 * Position in the filtered lists of the row whose switch was flipped last, taken from the
	 * switch's tag.
	 */
	int selectedIndex = 0;
		
	/**
	 * Same 0 to 24 mapping onto AppThemeForAll styles; an index outside that range keeps the
	 * declared theme.
	 */
	private void applyTheme(){
		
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
	 * The AdView is made visible only in onAdLoaded, so it shows only after an ad has arrived.
	 */
	private void loadAd() {
		final AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Does the package queries off the UI thread; the String parameter and result carry nothing.
	 */
	private class LoadAppsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
			launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Queries launcher activities rather than installed packages, so apps without a
			// launcher entry never appear.
			List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(launcherIntent, 0);
			// Sorts by activity label ignoring case, e.g. "camera" before "Clock"; each comparison
			// loads both labels again.
			Collections.sort(availableActivities, new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo a, ResolveInfo b) {
					return a.loadLabel(getPackageManager()).toString().compareToIgnoreCase(b.loadLabel(getPackageManager()).toString());
				}
			});

			// removeLockedApps relies on the filtered lists still matching the full ones. That
			// holds because addApps fills all four together and search cannot run before the
			// adapter is attached.
			addApps(availableActivities);
			removeLockedApps();

			return "";
		}

		@Override
		protected void onPostExecute(String param) {
			progressBar.setVisibility(View.GONE);
			// Attaching the adapter here, on the UI thread, is what enables search; until then
			// onQueryTextChange returns early.
			appList.setAdapter(adapter);

			// The empty view depends on the full list, so it means every launchable app is already
			// locked.
			if (packageNames.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One app can have several launcher activities; the contains check keeps only the first. After
	 * sorting, that is the one with the alphabetically earliest activity label. The row shows the
	 * application label, not the activity label.
	 */
	private void addApps(List<ResolveInfo> availableActivities) {
		for (int i = 0; i < availableActivities.size(); i++) {
			String packageName = availableActivities.get(i).activityInfo.applicationInfo.packageName;

			if (!packageNames.contains(packageName)) {
				try {
					ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
					String label = getPackageManager().getApplicationLabel(ai).toString();
					labels.add(label);
					filteredLabels.add(label);
					packageNames.add(packageName);
					filteredPackageNames.add(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme index is read straight from the named preferences file, because applyTheme
		// must run before setContentView.
		themeIndex = this.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE).getInt(AppConstants.selectedAppNumberKey, 0);
		applyTheme();
		setContentView(R.layout.activity_locked);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle("Unlocked Applications");

		lockDb = new AppLockDatabase(Activity_UnLocked.this);
		appList = (ListView) findViewById(R.id.ListView1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);

		emptyLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
		// Hidden until LoadAppsTask finishes and finds no unlocked apps.
		emptyLayout.setVisibility(View.GONE);

		TextView txtNoPhoto = (TextView) findViewById(R.id.textViewNoPhoto);
		ImageView imgViewNoPhoto = (ImageView) findViewById(R.id.imageViewNoPhoto);
		txtNoPhoto.setText(getResources().getString(R.string.msgAllLockedApps));
		imgViewNoPhoto.setBackgroundResource(R.drawable.ic_unlock);

		// Runs asynchronously; the list stays empty while the progress bar shows, until
		// onPostExecute.
		new LoadAppsTask().execute();

		// Ads are requested only when a network is available and the pro-purchase preference is
		// still at its default.
		if (FileUtils.isNetworkAvailable(Activity_UnLocked.this)) {
			if (FileUtils.getStringPref(Activity_UnLocked.this, AppConstants.proAppPurchasedKey, "").equals("")) {
				loadAd();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// Rebuilds the filtered lists from the full ones, keeping labels that contain the
				// query regardless of case; "chrome" matches "Chrome Beta". The adapter reads
				// these fields on every call, so it picks up the new list objects.
				// Until onPostExecute attaches the adapter, LoadAppsTask is still filling the
				// lists off the UI thread.
				if (appList.getAdapter() == null) return false;
				filteredPackageNames = new ArrayList<String>();
				filteredLabels = new ArrayList<String>();

				for (int i = 0; i < labels.size(); i++) {
					if (labels.get(i).toLowerCase().contains(query.toLowerCase())) {
						filteredPackageNames.add(packageNames.get(i));
						filteredLabels.add(labels.get(i));
					}
				}

				adapter.notifyDataSetChanged();

				// Returning false lets the SearchView carry out its default handling of the
				// change.
				return false;
			}
		});

		return true;
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call without reusing convertView, so no switch state
			// carries over from another row; the switch starts unchecked.
			@SuppressLint("InflateParams") View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_list_items, null);
			TextView txtName = (TextView) itemView.findViewById(R.id.textViewName);
			TextView txtSubText = (TextView) itemView.findViewById(R.id.textViewSubText);
			ImageView imgApp = (ImageView) itemView.findViewById(R.id.imageView2);
			SwitchCompat appCheckBox = (SwitchCompat) itemView.findViewById(R.id.checkBox);
			appCheckBox.setChecked(false);
			// The tag stores the row's position in the filtered lists, which the listener turns
			// into selectedIndex.
			appCheckBox.setTag(position);
			appCheckBox.setFocusable(true);
			appCheckBox.setClickable(true);
			appCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Any change of the switch, on or off, starts the lock fade for this row.
					selectedIndex = Integer.parseInt(buttonView.getTag().toString());
					View parentView = (View) buttonView.getParent();
					unlockApp(parentView);
				}
			});

			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(filteredPackageNames.get(position), 0);
				Drawable icon = getPackageManager().getApplicationIcon(ai);
				String label = getPackageManager().getApplicationLabel(ai).toString();

				// Only the displayed text changes; the label saved on locking comes from the
				// lists, not from this view.
				if (label.equals("Contacts")) {
					txtName.setText("Contacts/Outgoing Calls");
				} else {
					txtName.setText(label);
				}

				imgApp.setImageDrawable(icon);

				// FLAG_SYSTEM is bit value 1, so the masked result is 1 for system apps and 0
				// otherwise.
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
					txtSubText.setText("System application");
				} else {
					txtSubText.setText("Third-party application");
				}
			} catch (PackageManager.NameNotFoundException e) {
				Toast.makeText(Activity_UnLocked.this, "error in getting icon", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			return itemView;
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified by position alone; no item object or id is offered.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return filteredPackageNames.size();
		}
	};

	/**
	 * Fades the row out over 500 ms. The database write and list removal happen only when the fade
	 * ends, for the app that selectedIndex names when the fade starts.
	 */
	private void unlockApp(final View appView) {
		final String packageName = filteredPackageNames.get(selectedIndex);
		final String label = filteredLabels.get(selectedIndex);
		final ObjectAnimator animator = ObjectAnimator.ofFloat(appView, "alpha", 1f, 0.0f);
		animator.setDuration(500);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(animator);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// An app already locked by an earlier fade is not locked twice.
				if (!packageNames.contains(packageName)) return;
				// Saves the label and package taken from the lists, so the database gets the plain
				// application label even for the renamed Contacts row.
				lockDb.insertAppLock(label, packageName);
				// While a search is active the filtered index differs from the full one: with full
				// [A, B, C] and filtered [C], filtered index 0 is full index 2. So both are looked
				// up by package name.
				int indexOfPackageName = packageNames.indexOf(packageName);
				packageNames.remove(indexOfPackageName);
				labels.remove(indexOfPackageName);
				int filteredIndex = filteredPackageNames.indexOf(packageName);
				// The app can be missing from the filtered pair if a search typed during the fade
				// filtered it out.
				if (filteredIndex >= 0) {
					filteredPackageNames.remove(filteredIndex);
					filteredLabels.remove(filteredIndex);
				}
				adapter.notifyDataSetChanged();
				// The empty view follows the full list, so it appears only after the last unlocked
				// app is locked, even if a search already shows no rows.
				emptyLayout.setVisibility(packageNames.size() == 0 ? View.VISIBLE : View.GONE);
			}
		});

		animatorSet.start();
	}

	/**
	 * Runs on the background thread before the adapter is attached. At this point the filtered
	 * lists share indices with the full ones, so one index found in packageNames removes the same
	 * app from all four lists.
	 */
	private void removeLockedApps() {
		Cursor cursor = lockDb.getAppLocks();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					cursor.getString(cursor.getColumnIndex("AppLockColumnID"));
					cursor.getString(cursor.getColumnIndex("AppLockColumnName"));
					String packageName = cursor.getString(cursor.getColumnIndex("AppLockColumnPackageName"));
					int indexOfPackageName = packageNames.indexOf(packageName);
					// A locked package may no longer be installed or listed
					if (indexOfPackageName != -1) {
						packageNames.remove(indexOfPackageName);
						filteredPackageNames.remove(indexOfPackageName);
						labels.remove(indexOfPackageName);
						filteredLabels.remove(indexOfPackageName);
					}
				} while (cursor.moveToNext());
			}
			// The cursor is closed after the loop. When the cursor is null this step is skipped
			// and every app stays listed.
			cursor.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar Up arrow closes this screen rather than navigating to a parent activity.
		if (item.getItemId() == android.R.id.home) {
			finish();

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
