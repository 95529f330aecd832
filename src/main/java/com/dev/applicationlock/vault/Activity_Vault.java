/*
 * Screen holding the vault's three tabs for images, videos and files. onCreate first reads the
 * saved theme index and color and applies the theme, then inflates the layout. After that it opens
 * the database, makes sure each category has a default folder and builds the pager. It then
 * requests storage permission on newer systems and may jump to a tab named in the launching
 * intent. The up arrow and the permission callback are handled in their own overrides.
 */
package com.dev.applicationlock.vault;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dev.applicationlock.R;
import com.dev.applicationlock.activities.BaseActivity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.AppLockDatabase;
import com.google.android.material.tabs.TabLayout;

public class Activity_Vault extends BaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int primaryColor;
    /**
     * Saved index 0 to 24 that picks one theme style; any other value leaves the theme unchanged.
     */
    private int themeIndex;
    /**
     * Created in onCreate before ensureDefaultFolders, which reads and writes through it.
     */
    private AppLockDatabase database;

    private void requestStoragePermission() {
        // Runtime permission only exists from API 23; below that it is granted at install, so
        // nothing is asked.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 is the one that onRequestPermissionsResult checks.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                Log.d("Permission Granted", "True");
            }
        }
    }

    private void applyTabBarColor() {
        tabLayout.setBackgroundColor(primaryColor);
    }

    /**
     * Adds "My Images", "My Videos" and "My Files" only when the matching folder table is empty,
     * so each tab opens with at least one folder; a null cursor skips both the insert and the
     * close.
     */
    private void ensureDefaultFolders() {
        Cursor cursor = database.getImageFolders();
        if (cursor != null) {
            if (cursor.getCount() == 0)
                database.insertImageFolder("My Images");
            cursor.close();
        }

        cursor = database.getVideoFolders();
        if (cursor != null) {
            if (cursor.getCount() == 0)
                database.insertVideoFolder("My Videos");
            cursor.close();
        }

        cursor = database.getFileFolders();
        if (cursor != null) {
            if (cursor.getCount() == 0)
                database.insertFileFolder("My Files");

            cursor.close();
        }
    }

    private void setupViewPager() {
        // The order of addFragment calls fixes the tab positions: images at 0, videos at 1 and
        // files at 2. onCreate relies on these positions when it picks a tab from the intent.
        VaultPagerAdapter adapter = new VaultPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new VaultFoldersFragment(), AppConstants.imagesFolderName);
        adapter.addFragment(new VideoFoldersFragment(), AppConstants.videosFolderName);
        adapter.addFragment(new VaultFolderFragment(), AppConstants.filesFolderName);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Must run before setContentView, because a theme set after inflation does not restyle views
     * already created.
     */
    private void applyThemeFromIndex() {
        if (this.themeIndex == 0) {
            this.setTheme(R.style.MyNoActionBarShadowTheme);
        }

        if (this.themeIndex == 1) {
            this.setTheme(R.style.MyNoActionBarShadowTheme1);
        }

        if (this.themeIndex == 2) {
            this.setTheme(R.style.MyNoActionBarShadowTheme2);
        }

        if (this.themeIndex == 3) {
            this.setTheme(R.style.MyNoActionBarShadowTheme3);
        }

        if (this.themeIndex == 4) {
            this.setTheme(R.style.MyNoActionBarShadowTheme4);
        }

        if (this.themeIndex == 5) {
            this.setTheme(R.style.MyNoActionBarShadowTheme5);
        }

        if (this.themeIndex == 6) {
            this.setTheme(R.style.MyNoActionBarShadowTheme6);
        }

        if (this.themeIndex == 7) {
            this.setTheme(R.style.MyNoActionBarShadowTheme7);
        }

        if (this.themeIndex == 8) {
            this.setTheme(R.style.MyNoActionBarShadowTheme8);
        }

        if (this.themeIndex == 9) {
            this.setTheme(R.style.MyNoActionBarShadowTheme9);
        }

        if (this.themeIndex == 10) {
            this.setTheme(R.style.MyNoActionBarShadowTheme10);
        }

        if (this.themeIndex == 11) {
            this.setTheme(R.style.MyNoActionBarShadowTheme11);
        }

        if (this.themeIndex == 12) {
            this.setTheme(R.style.MyNoActionBarShadowTheme12);
        }

        if (this.themeIndex == 13) {
            this.setTheme(R.style.MyNoActionBarShadowTheme13);
        }

        if (this.themeIndex == 14) {
            this.setTheme(R.style.MyNoActionBarShadowTheme14);
        }

        if (this.themeIndex == 15) {
            this.setTheme(R.style.MyNoActionBarShadowTheme15);
        }

        if (this.themeIndex == 16) {
            this.setTheme(R.style.MyNoActionBarShadowTheme16);
        }

        if (this.themeIndex == 17) {
            this.setTheme(R.style.MyNoActionBarShadowTheme17);
        }

        if (this.themeIndex == 18) {
            this.setTheme(R.style.MyNoActionBarShadowTheme18);
        }

        if (this.themeIndex == 19) {
            this.setTheme(R.style.MyNoActionBarShadowTheme19);
        }

        if (this.themeIndex == 20) {
            this.setTheme(R.style.MyNoActionBarShadowTheme20);
        }

        if (this.themeIndex == 21) {
            this.setTheme(R.style.MyNoActionBarShadowTheme21);
        }

        if (this.themeIndex == 22) {
            this.setTheme(R.style.MyNoActionBarShadowTheme22);
        }

        if (this.themeIndex == 23) {
            this.setTheme(R.style.MyNoActionBarShadowTheme23);
        }

        if (this.themeIndex == 24) {
            this.setTheme(R.style.MyNoActionBarShadowTheme24);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);
        // With nothing saved, theme 0 and the app's colorPrimary are used.
        this.themeIndex = sharedPreferences.getInt(AppConstants.selectedAppNumberKey, 0);
        this.primaryColor = sharedPreferences.getInt(AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));

        applyThemeFromIndex();
        setContentView(R.layout.vault_activity_vault);

        if (getSupportActionBar() != null) {
            // Zero elevation removes the action bar's shadow above the tab strip.
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Vault");

        this.database = new AppLockDatabase(this);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tablayout);

        // Needs tabLayout looked up first, and only sets the background to the saved primary
        // color.
        applyTabBarColor();
        ensureDefaultFolders();
        setupViewPager();

        requestStoragePermission();

        // An extra "VALUE" of "VIDEO" opens tab 1 and "FILE" opens tab 2; any other value, or
        // none, stays on the images tab at 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString("VALUE");
            if (value != null) {
                if (value.equals("VIDEO"))
                    viewPager.setCurrentItem(1);
                else if (value.equals("FILE"))
                    viewPager.setCurrentItem(2);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is the up arrow enabled in onCreate, and it simply closes the vault.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial only shows a toast; the vault stays open without the permission.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permission Granted", "True");
            } else {
                Toast.makeText(this, "WRITE_EXTERNAL_STORAGE permission is necessary for Vault", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
