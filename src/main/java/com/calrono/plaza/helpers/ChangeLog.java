package com.calrono.plaza.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.calrono.plaza.R;

/**
 * Remembers the last app version that ran and shows the change log kept in R.array.changelog.
 */
public class ChangeLog {

    private Context context;

    public ChangeLog(Context context) {
        this.context = context;
    }

    /**
     * True the first time a new app version runs; the version is then saved, so it is false after
     * that.
     */
    public boolean firstRun() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String version = getVersion(context);

        if (version.equals(pref.getString("changeLogVersion", ""))) {
            return false;
        }
        pref.edit().putString("changeLogVersion", version).apply();
        return true;
    }

    // Every version's changes, one per line
    public AlertDialog getFullLogDialog() {
        StringBuilder log = new StringBuilder();
        for (String version : context.getResources().getStringArray(R.array.changelog)) {
            log.append(version).append("\n");
        }

        return new AlertDialog.Builder(context).setTitle(context.getString(R.string.changelog_title))
                .setMessage(log.toString().trim()).setPositiveButton("OK", null).create();
    }

    // Version name from the manifest
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
