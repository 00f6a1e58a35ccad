/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: calendars, events and reminders in an in-memory SQLite database, with two device calendars
 * to choose from. The start and the tests register it; the app does not ship it.
 */
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceCalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                + " hasAlarm INTEGER)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
                + " method INTEGER)");
        for (String name : new String[]{"Personal", "Work"}) {
            ContentValues values = new ContentValues();
            values.put("calendar_displayName", name);
            db.insert("calendars", null, values);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection, selectionArgs, args),
                args.toArray(new String[args.size()]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        return db.delete(uri.getPathSegments().get(0), where(uri, selection, selectionArgs, args),
                args.toArray(new String[args.size()]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[args.size()]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A row Uri (table/id) adds "_id = ?" to the selection; the arguments are gathered in args.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        String where = selection;
        if (uri.getPathSegments().size() > 1) {
            args.add(uri.getLastPathSegment());
            where = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where;
    }
}
