package com.calrono.plaza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calrono.plaza.R;
import com.calrono.plaza.activities.Schedule;

/**
 * Tells that the portal password has expired; a tap opens Schedule, whose login leads to the
 * change-password dialog.
 */
public class ChangePassN {

    public ChangePassN(Context context) {
        post(context, 2, context.getString(R.string.noti_changePassTitle),
                context.getString(R.string.noti_changePassText), Schedule.class);
    }

    // Posts a notification that opens the given activity when tapped
    static void post(Context context, int id, String title, String text, Class<?> next) {
        PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, next),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon_silhouette)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
