/*
 * Watches dialed numbers and opens the hidden navigation screen when the number equals "#*"
 * followed by the saved password. The number comes from the broadcast's result data or from the
 * phone number extra. On a match the result data is cleared and the activity is started in a new
 * task; any other number passes through unchanged.
 */
package com.dev.applicationlock.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dev.applicationlock.activities.Activity_Navigation_Hidden;

public class DialReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // In an ordered broadcast, the result data holds the number as left by earlier receivers,
        // so the extra is read only when none was set.
        String number = getResultData();
        if (number == null && intent != null)
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        if (preferences != null && number != null){
            // Example: a saved password "1234" gives the code "#*1234".
            String dialCode = "#*" + preferences.getString(AppConstants.passwordKey, "");
            if (number.equals(dialCode)) {
                // Clearing the result data in the outgoing-call broadcast keeps the dialed code
                // from being placed as a call.
                setResultData(null);
                Intent dialIntent = new Intent(context, Activity_Navigation_Hidden.class);
                dialIntent.putExtra("extra_phone", number);
                // A receiver has no activity task of its own, so starting an activity from its
                // context requires FLAG_ACTIVITY_NEW_TASK.
                dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialIntent);
            }
        }
    }

}
