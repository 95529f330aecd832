/*
 * Saves a newly drawn pattern as a SHA-1 string, the form Confirm_Pattern_Activity compares
 * against, and records "pattern" as the unlock type.
 */
package com.dev.applicationlock.patternlockactivities;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.dev.applicationlock.utils.AppConstants;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

public class Set_Pattern_Activity extends SetPatternActivity {
    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {

        String patternString = PatternUtils.patternToSha1String(pattern);
        SharedPreferences preferences = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConstants.patternKey, patternString);
        editor.putString(AppConstants.unlockTypeKey, "pattern");
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a later check already sees the new hash.
        editor.apply();

        // If from Forget Activity - finish after setting new Pattern
        Bundle bundle = getIntent().getExtras();
        // Only a FROM_FORGET extra of "true" closes the screen here; otherwise this method does
        // not finish it.
        if (bundle != null) {
            String value = bundle.getString("FROM_FORGET");
            if (value != null && value.equals("true")) {
                finish();
            }
        }
    }
}
