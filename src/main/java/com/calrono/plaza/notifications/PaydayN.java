/*
 * Posts the payday notification under fixed id 1 on every broadcast, with no check; a tap opens
 * Salary, and a repeat replaces the earlier notification.
 */
package com.calrono.plaza.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrono.plaza.R;
import com.calrono.plaza.activities.Salary;

/**
 * Fired by MainMenu's alarm on the next payday.
 */
public class PaydayN extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ChangePassN.post(context, 1, context.getString(R.string.noti_paydayTitle),
                context.getString(R.string.noti_paydayText), Salary.class);
    }
}
