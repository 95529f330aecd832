/*
 * Lists the apps that have a lock stored in AppLockDatabase and lets the user unlock them one at a
 * time. LoadLockedAppsTask reads the lock rows off the UI thread, keeps only the packages
 * PackageManager still resolves, and then attaches the adapter. Two pairs of parallel lists are
 * kept: the all pair for every loaded locked app and the visible pair for the current search
 * result. Turning a row's switch off fades the row, deletes its lock and removes the package from
 * both pairs, while the search box rebuilds the visible pair from the all pair.
 */
package com.dev.applicationlock.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

public class Activity_Locked extends BaseActivity {

    /**
     * Shown while LoadLockedAppsTask runs and hidden in its onPostExecute.
     */
    ProgressBar progressBar;
    ListView listView;

    AppLockDatabase database;
    /**
     * allPackageNames and allAppLabels hold every loaded locked app at matching indexes; the
     * adapter never reads them directly.
     */
    ArrayList<String> allPackageNames = new ArrayList<>();
    /**
     * visiblePackageNames and visibleAppLabels hold the rows the adapter shows at matching
     * indexes; a search replaces them with new lists, and a removal trims them in place.
     */
    ArrayList<String> visiblePackageNames = new ArrayList<>();

    ArrayList<String> allAppLabels = new ArrayList<>();
    ArrayList<String> visibleAppLabels = new ArrayList<>();

    /**
     * Holds the no-locked-apps message; it is shown whenever allPackageNames is empty after
     * loading or after the last removal.
     */
    RelativeLayout emptyLayout;

    /**
     * Row position of the switch toggled last, read back from that switch's tag; it indexes
     * visiblePackageNames as they were when the row was drawn.
     */
    int selectedIndex = 0;

    int themeIndex;

    /**
     * Row count follows visiblePackageNames; getItem and getItemId return null and 0 for every
     * position.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return visiblePackageNames.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and ignores the recycled view, so every row gets a
            // fresh switch with its own listener.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_main_list_items, null);
            TextView textViewName = inflate.findViewById(R.id.textViewName);
            TextView textViewSubText = inflate.findViewById(R.id.textViewSubText);
            ImageView imageView = inflate.findViewById(R.id.imageView2);
            SwitchCompat checkBox = inflate.findViewById(R.id.checkBox);
            // Every listed app is locked, so the switch starts on; it is set before the listener
            // is attached, so this does not start a removal.
            checkBox.setChecked(true);
            // The tag carries the row position, which lets the shared listener code find which
            // package was toggled.
            checkBox.setTag(position);
            checkBox.setFocusable(true);
            checkBox.setClickable(true);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any change fires this listener, and the switch only ever starts checked, so
                    // the first change means the user turned the lock off.
                    selectedIndex = Integer.parseInt(buttonView.getTag().toString());
                    // The switch's parent view is the one that fades out.
                    removeAppWithAnimation((View) buttonView.getParent());
                }
            });
            try {
                // The label is fetched again from PackageManager here rather than read from
                // visibleAppLabels.
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(visiblePackageNames.get(position), 0);
                Drawable applicationIcon = getPackageManager().getApplicationIcon(applicationInfo);
                String applicationLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                // Only the displayed text changes; the label stored for searching stays
                // "Contacts", so a search for "outgoing" does not match this row.
                if (applicationLabel.equals("Contacts")) {
                    applicationLabel = "Contacts/Outgoing Calls";
                }
                textViewName.setText(applicationLabel);
                imageView.setImageDrawable(applicationIcon);
                // FLAG_SYSTEM is the lowest bit, so the masked value is 1 exactly for system apps
                // and 0 otherwise.
                textViewSubText.setText((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 ? "System application" : "Third-party application");
            } catch (PackageManager.NameNotFoundException e) {
                // On failure the row keeps the layout's default text and image.
                Toast.makeText(Activity_Locked.this, "error in getting icon", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return inflate;
        }
    };

    private void loadAd()
    {
        // The listener set below reveals the ad view only after an ad has loaded.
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

    // Fades the row out, then removes the app's lock and drops it from the lists
    private void removeAppWithAnimation(View view) {
        // The 500 ms fade runs first; the lock and list entries are removed only in
        // onAnimationEnd, by the package taken now, as another toggle or a search may change
        // selectedIndex and the visible lists meanwhile.
        final String packageName = visiblePackageNames.get(selectedIndex);
        // The fade runs on the alpha property, from fully opaque to fully transparent.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        fadeOut.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeOut);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The entries are found by package name, because their indexes differ between the
                // lists. Example: with all = [A, B, C], visible = [B], indexOf(B) returns 1. A
                // package already removed by an earlier fade is not removed again.
                String appLockIdByPackage = database.getAppLockIdByPackage(packageName);
                database.deleteAppLock(appLockIdByPackage);
                int allIndex = allPackageNames.indexOf(packageName);
                // A package that is no longer in the all list, for example after a second fade on
                // the same row, stops here and changes no list.
                if (allIndex < 0) return;
                allPackageNames.remove(allIndex);
                allAppLabels.remove(allIndex);
                int visibleIndex = visiblePackageNames.indexOf(packageName);
                if (visibleIndex >= 0) {
                    visiblePackageNames.remove(visibleIndex);
                    visibleAppLabels.remove(visibleIndex);
                }
                // The empty check uses the all list, so a search with no matches does not show the
                // no-locked-apps message.
                adapter.notifyDataSetChanged();
                emptyLayout.setVisibility(allPackageNames.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * Called from LoadLockedAppsTask on its background thread. It rebuilds both package lists from
     * the lock rows, and a package that PackageManager cannot resolve is skipped, so its lock row
     * stays in the database but is never listed.
     */
    private void loadLockedApps() {
        allPackageNames = new ArrayList<>();
        visiblePackageNames = new ArrayList<>();
        Cursor appLocks = database.getAppLocks();
        // moveToFirst is false for an empty result, so no lock rows leaves the lists empty and
        // onPostExecute shows the empty layout.
        if (appLocks != null && appLocks.moveToFirst()) {
            do {
                appLocks.getString(appLocks.getColumnIndex("AppLockColumnID"));
                appLocks.getString(appLocks.getColumnIndex("AppLockColumnName"));
                String packageName = appLocks.getString(appLocks.getColumnIndex("AppLockColumnPackageName"));
                try {
                    // Throws NameNotFoundException for an uninstalled package, which skips all
                    // four appends for that row.
                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                    String label = getPackageManager().getApplicationLabel(applicationInfo).toString();
                    // The four appends happen only after the label lookup succeeds, so each
                    // package sits at the same index as its label.
                    allPackageNames.add(packageName);
                    visiblePackageNames.add(packageName);
                    allAppLabels.add(label);
                    visibleAppLabels.add(label);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } while (appLocks.moveToNext());
        }
        // The cursor is closed whether or not it had rows.
        if (appLocks != null) appLocks.close();
    }
    /**
     * Maps theme index 0 to 24 to one style each and must run before setContentView; any other
     * index sets no style.
     */
    private void applyTheme()
    {
        if (themeIndex == 0)
        {
            setTheme(R.style.AppThemeForAll);
        }

        if (themeIndex == 1)
        {
            setTheme(R.style.AppThemeForAll1);
        }

        if (themeIndex == 2)
        {
            setTheme(R.style.AppThemeForAll2);
        }

        if (themeIndex == 3)
        {
            setTheme(R.style.AppThemeForAll3);
        }

        if (themeIndex == 4)
        {
            setTheme(R.style.AppThemeForAll4);
        }

        if (themeIndex == 5)
        {
            setTheme(R.style.AppThemeForAll5);
        }

        if (themeIndex == 6)
        {
            setTheme(R.style.AppThemeForAll6);
        }

        if (themeIndex == 7)
        {
            setTheme(R.style.AppThemeForAll7);
        }

        if (themeIndex == 8)
        {
            setTheme(R.style.AppThemeForAll8);
        }

        if (themeIndex == 9)
        {
            setTheme(R.style.AppThemeForAll9);
        }

        if (themeIndex == 10)
        {
            setTheme(R.style.AppThemeForAll10);
        }

        if (themeIndex == 11)
        {
            setTheme(R.style.AppThemeForAll11);
        }

        if (themeIndex == 12)
        {
            setTheme(R.style.AppThemeForAll12);
        }

        if (themeIndex == 13)
        {
            setTheme(R.style.AppThemeForAll13);
        }

        if (themeIndex == 14)
        {
            setTheme(R.style.AppThemeForAll14);
        }

        if (themeIndex == 15)
        {
            setTheme(R.style.AppThemeForAll15);
        }

        if (themeIndex == 16)
        {
            setTheme(R.style.AppThemeForAll16);
        }

        if (themeIndex == 17)
        {
            setTheme(R.style.AppThemeForAll17);
        }

        if (themeIndex == 18)
        {
            setTheme(R.style.AppThemeForAll18);
        }

        if (themeIndex == 19)
        {
            setTheme(R.style.AppThemeForAll19);
        }

        if (themeIndex == 20)
        {
            setTheme(R.style.AppThemeForAll20);
        }

        if (themeIndex == 21)
        {
            setTheme(R.style.AppThemeForAll21);
        }

        if (themeIndex == 22)
        {
            setTheme(R.style.AppThemeForAll22);
        }

        if (themeIndex == 23)
        {
            setTheme(R.style.AppThemeForAll23);
        }

        if (themeIndex == 24)
        {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme index is read directly from the named SharedPreferences file, with 0 as the
        // default.
        themeIndex = getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE).getInt(AppConstants.selectedAppNumberKey, 0);

        applyTheme();

        setContentView(R.layout.activity_locked);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        setTitle("Locked Applications");

        database = new AppLockDatabase(this);
        listView = (ListView) findViewById(R.id.ListView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        emptyLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        // Kept hidden until loading finishes, so the empty message does not appear under the
        // progress bar.
        emptyLayout.setVisibility(View.GONE);

        TextView textView = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView imageView = findViewById(R.id.imageViewNoPhoto);
        textView.setText(getResources().getString(R.string.msgNoLockedApps));
        // Fills the shared empty layout with this screen's message and lock icon.
        imageView.setBackgroundResource(R.drawable.ic_lock);

        // The adapter is attached only in onPostExecute, after the lists are filled.
        new LoadLockedAppsTask().execute();

        // Ads load only when online and the pro-purchase preference is still empty.
        if (FileUtils.isNetworkAvailable(this)      &&      (FileUtils.getStringPref(this,        AppConstants.proAppPurchasedKey,        "").equals("")))
        {
            loadAd();
        }
    }

    /**
     * Shows the progress bar, fills the lists in doInBackground, then on the UI thread hides the
     * bar, attaches the adapter and shows the empty layout if nothing was loaded; the returned
     * string carries no data.
     */
    private class LoadLockedAppsTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... strArr) {
            loadLockedApps();
            return "";
        }

        protected void onPostExecute(String str) {
            progressBar.setVisibility(View.GONE);
            listView.setAdapter(adapter);
            emptyLayout.setVisibility(allPackageNames.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search filters on every keystroke in onQueryTextChange; submitting adds no filtering of
        // its own.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        // Connects the SearchView to the searchable configuration registered for this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false lets the SearchView run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Case-insensitive substring match on labels. An empty query matches every label
                // and restores the full list.
                // Until onPostExecute attaches the adapter, LoadLockedAppsTask is still filling the
                // lists off the UI thread.
                if (listView.getAdapter() == null) return false;
                // Example: with labels Gallery, Gmail and Maps, the query "GA" becomes "ga", which
                // matches only Gallery.
                newText = newText.toLowerCase();
                // New lists replace the old ones instead of being cleared, and the adapter reads
                // these fields on each call, so notifyDataSetChanged shows the filtered rows.
                visiblePackageNames = new ArrayList<>();
                visibleAppLabels = new ArrayList<>();

                for (int i = 0; i < allAppLabels.size(); i++) {

                    String name = allAppLabels.get(i).toLowerCase();
                    if (name.contains(newText)) {
                        visiblePackageNames.add(allPackageNames.get(i));
                        visibleAppLabels.add(allAppLabels.get(i));
                    }
                }

                adapter.notifyDataSetChanged();

                // Returning false leaves any further handling of the text change to the
                // SearchView.
                return false;
            }
        });

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes this screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
