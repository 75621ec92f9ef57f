/*
 * Stand-in for the device's calendar provider (content://com.android.calendar), which Robolectric
 * lacks: registered with Robolectric.setupContentProvider, it keeps inserted events in memory and
 * answers the instances query by time overlap, as Schedule.export uses it.
 */
package com.calrono.plaza.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CalendarProvider extends ContentProvider {

    private final List<ContentValues> events = new ArrayList<>();
    private int reminders = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPathSegments().get(0).equals("events")) {
            events.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, events.size());
        }
        return ContentUris.withAppendedId(uri, ++reminders);
    }

    // instances/when/<begin>/<end>: the events overlapping that time; events: every event
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        boolean instances = path.get(0).equals("instances");
        // For the events URI the projection, selection and sort order are ignored and three fixed
        // columns come back, unlike the Android calendar provider, which honours them.
        String[] columns = instances ? projection : new String[] {"title", "dtstart", "dtend"};
        MatrixCursor cursor = new MatrixCursor(columns);

        for (ContentValues event : events) {
            long start = event.getAsLong("dtstart");
            long end = event.getAsLong("dtend");
            if (instances && (start >= Long.parseLong(path.get(3)) || end <= Long.parseLong(path.get(2)))) continue;

            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = event.get(columns[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
