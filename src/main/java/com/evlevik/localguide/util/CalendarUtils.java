/*
 * Thin wrapper over the device calendar provider for favorite events. The picker reads the device
 * calendars and passes the chosen id, with the event, to AlarmSettingsScreen. addEventToCalendar
 * inserts the event, addEventReminder attaches an alert, eventExists checks a stored device event
 * id, and the two remove methods delete reminders and the event by that id. The event's device
 * event id links these calls, so it must be stored after an insert and cleared after removal, as
 * EventDetails does.
 */
package com.evlevik.localguide.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.evlevik.common.util.CursorUtils;
import com.evlevik.localguide.activity.AlarmSettingsScreen;
import com.evlevik.localguide.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes favorite events and their alerts into the device calendar through CalendarContract.
 */
public class CalendarUtils {

    /**
     * Lists the device calendars; the picked one opens AlarmSettingsScreen for the event.
     */
    public static void showCalendarSelectionPopup(final Activity activity, final Event event) {
        // ids and names are filled in step, so the dialog's chosen position which maps to
        // ids.get(which).
        final List<Integer> ids = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, null);
            // A null cursor from the provider gives empty lists and a dialog with no entries.
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is _ID and column 1 the display name, in the projection's order.
                ids.add(cursor.getInt(0));
                names.add(cursor.getString(1));
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        new AlertDialog.Builder(activity)
                .setTitle("Add to calendar")
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the chosen calendar id is passed on; nothing is inserted here.
                        activity.startActivity(new Intent(activity, AlarmSettingsScreen.class)
                                .putExtra(Extras.EXTRA_EVENT, event)
                                .putExtra(Extras.EXTRA_CALENDAR_ID, ids.get(which)));
                    }
                }).show();
    }

    /**
     * True when the event's device event id is a row of that calendar.
     */
    public static boolean eventExists(Context ctx, Event event, int calendarId) {
        // Without a stored device event id no query is made.
        if (!event.hasDeviceCalendarEventId()) {
            return false;
        }
        Cursor cursor = null;
        try {
            // Both the id and the calendar must match, so the same id in another calendar counts
            // as absent.
            cursor = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID},
                    CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events.CALENDAR_ID + " = ?",
                    new String[]{String.valueOf(event.getDeviceCalendarEventId()), String.valueOf(calendarId)},
                    null);
            // moveToFirst is true when at least one row matched.
            return cursor != null && cursor.moveToFirst();
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Returns the new event's Uri, whose last segment is its id.
     */
    public static Uri addEventToCalendar(Context ctx, int calendarId, Event event, boolean hasAlarm) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, event.getEventTitle());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getEventLocation());
        // Start and end are the event's millisecond times as Event returns them; the time zone is
        // the device default.
        values.put(CalendarContract.Events.DTSTART, event.getStartTime());
        values.put(CalendarContract.Events.DTEND, event.getEndTime());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // HAS_ALARM is stored as 1 or 0; the reminders themselves are added separately through
        // addEventReminder.
        values.put(CalendarContract.Events.HAS_ALARM, hasAlarm ? 1 : 0);
        return ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * String form of the provider's events Uri.
     */
    public static String getEventsUri() {
        return CalendarContract.Events.CONTENT_URI.toString();
    }

    /**
     * One alert the given minutes before the event starts.
     */
    public static void addEventReminder(ContentResolver cr, int eventId, int minutes) {
        ContentValues values = new ContentValues();
        // eventId is the last path segment of the Uri that addEventToCalendar returns, e.g. a Uri
        // ending in /events/42 gives 42.
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        // METHOD_ALERT asks for an on-device alert rather than an email or SMS reminder.
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
    }

    public static void removeEventReminder(Context ctx, Event event) {
        // Deletes every reminder attached to the event, not just one.
        ctx.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI,
                CalendarContract.Reminders.EVENT_ID + " = ?",
                new String[]{String.valueOf(event.getDeviceCalendarEventId())});
    }

    public static void removeEvent(Context ctx, Event event) {
        // withAppendedId builds the event's own Uri, e.g. id 42 gives the events Uri ending in
        // /42, so only that row is deleted.
        ctx.getContentResolver().delete(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getDeviceCalendarEventId()),
                null, null);
    }
}
