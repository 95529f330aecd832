/*
 * Settings screen that hides the app's launcher entries or brings one of them back. On create it
 * reads the saved theme index and accent colour and applies the theme before inflating the layout.
 * It then tints two links and sets a switch from the stored "true"/"false" hide flag. Toggling the
 * switch disables eight launcher components, or re-enables the main navigation one, then writes
 * the flag and resets the fake-icon preference to the app name. The two links open the dialer or
 * this app's system details page, and a banner ad loads only when the device is online and no pro
 * purchase is stored.
 */
package com.dev.applicationlock.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Activity_Hide_App_Icon extends BaseActivity implements View.OnClickListener {

    /**
     * Saved theme index, 0 when nothing is stored; applyTheme maps 0 to 24 to a style and sets
     * none for any other value.
     */
    int themeIndex;
    /**
     * Accent colour from preferences, falling back to colorPrimary; it tints the manage-space link
     * background and the hide-app heading text.
     */
    int accentColor;

    // Disables the launcher component given relative to the package name, removing its icon
    private void hideComponent(String componentName) {
        // The suffix is appended to the package name as given, so ".Activity_Navigation_Clock"
        // becomes the package name followed by ".Activity_Navigation_Clock"; callers must include
        // the leading dot.
        ComponentName component = new ComponentName(getPackageName(), getPackageName() + componentName);

        // DONT_KILL_APP keeps this process alive while the component state changes, so this screen
        // stays open after the switch flips.
        getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // Re-enables the launcher component given by its full class name
    private void showComponent(String componentName) {
        // Unlike hideComponent, the caller passes the fully qualified class name, and this
        // ComponentName constructor takes the package from this context.
        ComponentName component = new ComponentName(this, componentName);

        getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * The checks are independent and at most one index matches, so a value outside 0 to 24 leaves
     * the current theme in place; this must run before setContentView for the inflated views to
     * use the style.
     */
    private void applyTheme()
    {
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

    private void loadAd()
    {
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The listener below only makes the view visible once an ad arrives; if loading fails,
        // nothing here changes the view.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only delegates; the action-bar up arrow in onOptionsItemSelected also routes here.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The dialer link opens the phone's dialer, where the dial code is tried.
        if (v.getId() == R.id.textViewTryDialer) {
            startActivity(new Intent(Intent.ACTION_DIAL));
        }
        // Opens the system App info page for this package, addressed by a "package" URI built from
        // the package name.
        if (v.getId() == R.id.textViewTryManageSpace) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

            // Closing this screen means that returning from Settings goes back to the screen that
            // opened it.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both preferences must be read before applyTheme, which in turn must run before
        // setContentView.
        themeIndex = FileUtils.getIntPref(this, AppConstants.selectedAppNumberKey, 0);
        accentColor =FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();

        setContentView(R.layout.activity_hide_app_icon);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        setTitle("Hide App Icon");

        TextView textViewTryDialer = (TextView)findViewById(R.id.textViewTryDialer);
        TextView textViewTryManageSpace = (TextView)findViewById(R.id.textViewTryManageSpace);

        // SRC_ATOP recolours only the drawable's visible pixels, so the background keeps its shape
        // but takes the accent colour.
        textViewTryManageSpace.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        textViewTryDialer.setOnClickListener(this);
        textViewTryManageSpace.setOnClickListener(this);

        TextView textViewHideApp = (TextView)findViewById(R.id.textViewHideApp);

        textViewHideApp.setTextColor(accentColor);

        final SwitchCompat switchCompatHideApp = (SwitchCompat)findViewById(R.id.SwitchHideApp);

        // The flag is stored as a string: "true" checks the switch, "false" unchecks it, and any
        // other value leaves the switch as the layout set it.
        String hideAppValue = FileUtils.getStringPref(this, AppConstants.hideAppKey, "false");

        if (hideAppValue.equals("false")) {
            switchCompatHideApp.setChecked(false);
        } else if (hideAppValue.equals("true")) {
            switchCompatHideApp.setChecked(true);
        }

        // The listener is attached after setChecked, so restoring the saved state does not hide or
        // show any component.
        switchCompatHideApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Eight components are disabled: the main navigation activity under
                    // .activities and seven others directly under the package name.
                    hideComponent(".activities.Activity_Navigation");
                    hideComponent(".Activity_Navigation_Clock");
                    hideComponent(".Activity_Navigation_Calculator");
                    hideComponent(".Activity_Navigation_Notes");
                    hideComponent(".Activity_Navigation_Weather");
                    hideComponent(".Activity_Navigation_Calendar");
                    hideComponent(".Activity_Navigation_Browser");
                    hideComponent(".Activity_Navigation_Radio");

                    FileUtils.putStringPref(Activity_Hide_App_Icon.this, AppConstants.hideAppKey, "true");
                } else {
                    String mPackageName = getPackageName();

                    // Only the main navigation component is re-enabled here; the seven others keep
                    // whatever state they were left in.
                    showComponent(mPackageName + ".activities.Activity_Navigation");

                    FileUtils.putStringPref(Activity_Hide_App_Icon.this, AppConstants.hideAppKey, "false");
                }

                // Runs for both switch states, so every toggle resets the fake-icon preference to
                // the app name.
                FileUtils.putStringPref(Activity_Hide_App_Icon.this, AppConstants.fakeIconKey, Activity_Hide_App_Icon.this.getResources().getString(R.string.app_name));
            }
        });
		
		      // Ads load only when a network is available and the pro-purchase preference still
		      // holds its empty default.
		      if (FileUtils.isNetworkAvailable(this)      &&      (FileUtils.getStringPref(this,        AppConstants.proAppPurchasedKey,        "").equals("")))
        {
            loadAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
