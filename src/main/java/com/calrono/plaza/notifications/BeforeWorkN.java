/*
 * On each broadcast it reads the default preferences, where a missing "beforeWork" counts as on.
 * If enabled, it posts notification id 0 to open Schedule, with "beforeWorkTime" (default "60")
 * filled into the text.
 */
package com.calrono.plaza.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calrono.plaza.R;
import com.calrono.plaza.activities.Schedule;

/**
 * Fired by MainMenu's alarm before the next shift; posts only while "beforeWork" is on.
 */
public class BeforeWorkN extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("beforeWork", true)) {
            return;
        }

        // Id 0 is fixed, so a later reminder replaces one still showing.
        ChangePassN.post(context, 0, context.getString(R.string.noti_beforeWorkTitle),
                context.getString(R.string.noti_beforeWorkText, pref.getString("beforeWorkTime", "60")), Schedule.class);
    }
}
