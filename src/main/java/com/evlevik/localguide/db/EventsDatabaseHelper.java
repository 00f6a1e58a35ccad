/*
 * Keeps the local SQLite store of events and of the calendars they belong to, on top of OrmLite's
 * open helper. OrmLite builds both tables from the Event and Calendar model classes and rebuilds
 * them on a version change, while most reads and writes use hand-written SQL on the Android
 * database. One shared instance is reached through the static get lookup, which lists events only
 * from calendars whose checked flag is 1. The expire methods delete every row whose update stamp
 * differs from the value passed in, so rows not restamped with that value are removed.
 */
package com.evlevik.localguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlevik.common.util.CursorUtils;
import com.evlevik.localguide.app.LocalGuideApp;
import com.evlevik.localguide.model.Calendar;
import com.evlevik.localguide.model.Event;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Key passed to getSystemService; get only finds a helper if the context or application
     * answers this name with an instance.
     */
    public static final String NAME = "EVENTS_DB_HELPER";

    private static final String TAG = EventsDatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "events.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 20;

    /**
     * Looks in the given context first, then in the application context, and as a last resort asks
     * LocalGuideApp to create the helper before looking again. The cast to LocalGuideApp throws
     * ClassCastException if the application is another class, and an IllegalStateException is
     * thrown if the helper is still missing after initialization.
     */
    public static EventsDatabaseHelper get(Context context) {
        EventsDatabaseHelper eventsDbHelper =
                (EventsDatabaseHelper) context.getSystemService(NAME);

        if (eventsDbHelper == null) {
            Context applicationContext = context.getApplicationContext();
            eventsDbHelper =
                    (EventsDatabaseHelper)
                            applicationContext.getSystemService(NAME);

            if (eventsDbHelper == null) {
                LocalGuideApp app = (LocalGuideApp) applicationContext;
                app.initEventsDbHelper();
                eventsDbHelper =
                        (EventsDatabaseHelper)
                                applicationContext.getSystemService(NAME);
            }
        }

        if (eventsDbHelper == null) {
            throw new IllegalStateException(
                    "EventsDbHelper not available");
        }

        return eventsDbHelper;
    }

    /**
     * Passing null as the cursor factory makes the database use the default cursor.
     */
    public EventsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, Calendar.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            // keep existing rows while the tables are recreated
            DbUtils.backupTable(db, DbUtils.getTable(Event.class));
            DbUtils.backupTable(db, DbUtils.getTable(Calendar.class));

            TableUtils.dropTable(connectionSource, Event.class, true);
            TableUtils.dropTable(connectionSource, Calendar.class, true);
            onCreate(db, connectionSource);

            DbUtils.restoreBackup(db, Event.class);
            DbUtils.restoreBackup(db, Calendar.class);

            DbUtils.dropTable(db, DbUtils.getTable(Event.class), true);
            DbUtils.dropTable(db, DbUtils.getTable(Calendar.class), true);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites every stored column of the row whose _id equals the event's id, including the
     * device calendar ids and the id itself. If no row has that id, nothing changes and no row is
     * inserted.
     */
    public void updateEvent(Event event) {
        ContentValues cv = new ContentValues();

        cv.put("_id", event.getId());
        cv.put("calendarId", event.getCalendarId());
        cv.put("date_created", event.getDateCreated());
        cv.put("date_updated", event.getDateUpdated());
        cv.put("description", event.getDescription());
        cv.put("endTime", event.getEndTime());
        cv.put("location", event.getEventLocation());
        cv.put("title", event.getEventTitle());
        cv.put("favorite", event.isFavorite());
        cv.put("link", event.getLink());
        cv.put("startTime", event.getStartTime());
        cv.put("device_calendar_event_id", event.getDeviceCalendarEventId());
        cv.put("device_calendar_id", event.getDeviceCalendarId());
        cv.put("is_global", event.isGlobal());

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The id is concatenated into the where clause instead of being bound as an argument.
            db.update("events", cv, "_id = " + event.getId(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Leaves out _id so that SQLite assigns one, and leaves out both device calendar columns, so a
     * new row gets the table defaults there. Failures are logged and swallowed as in updateEvent.
     */
    public void createEvent(Event event) {
        ContentValues cv = new ContentValues();

        cv.put("calendarId", event.getCalendarId());
        cv.put("date_created", event.getDateCreated());
        cv.put("date_updated", event.getDateUpdated());
        cv.put("description", event.getDescription());
        cv.put("endTime", event.getEndTime());
        cv.put("location", event.getEventLocation());
        cv.put("title", event.getEventTitle());
        cv.put("favorite", event.isFavorite());
        cv.put("link", event.getLink());
        cv.put("startTime", event.getStartTime());
        cv.put("is_global", event.isGlobal());

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            db.insert("events", null, cv);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Treats an event as already stored when calendarId, title, startTime and location all match,
     * and returns the first such row built with Event.create, or null. The start time is bound as
     * its decimal string, for example 1700000000000 becomes "1700000000000".
     */
    public Event eventExists(Event event) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM events WHERE "
                            + "calendarId = ? AND "
                            + "title = ? AND "
                            + "startTime = ? AND "
                            + "location = ?",
                    new String[]{event.getCalendarId(), event.getEventTitle(),
                            String.valueOf(event.getStartTime()), event.getEventLocation()});
            if (cursor.moveToFirst()) {
                return Event.create(cursor);
            }

            return null;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Removes expired rows from all calendars at once. With modified = 1000, rows stamped 1000
     * stay and rows stamped 900 or 1100 are deleted.
     */
    public void deleteExpiredEvents(long modified) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from events" +
                " where date_updated != " + modified);
    }

    /**
     * Like deleteExpiredEvents, but only for the rows of one calendar, so that syncing one calendar
     * leaves the events of the others alone.
     */
    public void deleteExpiredEvents(String calendarId, long modified) {
        SQLiteDatabase db = getWritableDatabase();
        // Unlike the overload above, both values are bound as arguments instead of being written
        // into the SQL text.
        db.execSQL("delete from events where calendarId = ? and date_updated != ?",
                new Object[]{calendarId, modified});
    }

    /**
     * Returns false when no row has the event's id. Otherwise it returns true only when the stored
     * favorite value is 1.
     */
    public boolean isEventFavorite(Event event) {
        boolean favorite = false;

        StringBuilder sql = new StringBuilder();
        sql.append("select e.favorite favorite from events e ");
        sql.append("where e._id = '" + event.getId() + "'");

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery(sql.toString(), null);

            if (cursor.moveToNext()) {
                favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return favorite;
    }

    /**
     * Selects only the listed columns, so Event.create receives a cursor without date_created,
     * date_updated or is_global.
     */
    public List<Event> selectAllFavoriteEvents() {
        StringBuilder sql = new StringBuilder();
        sql.append("select e._id _id, e.calendarId calendarId, e.title title, " +
                "e.location location, e.startTime startTime, e.endTime endTime, " +
                "e.description description, e.link link, e.favorite favorite, " +
                "e.device_calendar_event_id device_calendar_event_id, " +
                "e.device_calendar_id device_calendar_id ");
        sql.append("from events e ");
        sql.append("where e.favorite = 1");
        // Rows with the same link and start time collapse into one result row. For the other
        // columns, SQLite takes the values of one row from that group.
        sql.append(" group by e.link, e.startTime");
        sql.append(" order by e.startTime");

        List<Event> result = new ArrayList<>();

        Cursor cursor = null;
        try {

            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery(sql.toString(), null);

            while (cursor.moveToNext()) {
                result.add(Event.create(cursor));
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Sets the flag on every row that shares the event's link, not only the row with this id. This
     * keeps the rows that selectAllFavoriteEvents groups by link in agreement.
     */
    public void updateEventFavorite(Event event) {
        ContentValues cv = new ContentValues();

        cv.put("favorite", event.isFavorite());

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.update("events", cv, "link = ?", new String[]{event.getLink()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both bounds are compared in epoch milliseconds and the event must lie wholly inside the
     * window. For a window from 10:00 to 12:00, an event from 11:00 to 13:00 is left out because
     * its end is past the upper bound.
     */
    public List<Event> selectFilteredEvents(Date startTime, Date endTime, boolean selectGlobal) {
        StringBuilder sql = new StringBuilder();
        sql.append("select e._id _id, e.calendarId calendarId, e.title title, " +
                "e.location location, e.startTime startTime, e.endTime endTime, " +
                "e.description description, e.link link, e.favorite favorite, " +
                "e.device_calendar_event_id device_calendar_event_id, " +
                "e.device_calendar_id device_calendar_id ");
        sql.append("from events e ");
        // The subquery restricts results to events of calendars whose checked flag is 1. If no
        // calendar is checked, the list is empty.
        sql.append("where e.calendarId in " +
                "(select c.calendar_id from calendars c where c.checked = 1) " +
                "and e.startTime >= " + startTime.getTime() + " and e.endTime <=" + endTime.getTime());
        // When selectGlobal is false, rows flagged as global are excluded. When it is true, no
        // is_global condition is added.
        if (!selectGlobal) {
            sql.append(" and is_global = 0");
        }
        // Rows with the same title, start time and location, for example one event stored under
        // two calendars, are returned once. They are sorted by start time.
        sql.append(" group by e.title, e.startTime, e.location");
        sql.append(" order by e.startTime");

        List<Event> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery(sql.toString(), null);

            while (cursor.moveToNext()) {
                result.add(Event.create(cursor));
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Same filtering as selectFilteredEvents, but with no end bound, so it returns every event of
     * a checked calendar that starts at or after startTime.
     */
    public List<Event> selectFilteredNearestEvents(Date startTime, boolean selectGlobal) {

        StringBuilder sql = new StringBuilder();
        sql.append("select e._id _id, e.calendarId calendarId, e.title title, " +
                "e.location location, e.startTime startTime, e.endTime endTime, " +
                "e.description description, e.link link, e.favorite favorite, " +
                "e.device_calendar_id device_calendar_id, " +
                "e.device_calendar_event_id device_calendar_event_id ");
        sql.append("from events e ");
        sql.append("where e.calendarId in " +
                "(select c.calendar_id from calendars c where c.checked = 1) " +
                "and e.startTime >= " + startTime.getTime());
        if (!selectGlobal) {
            sql.append(" and is_global = 0");
        }
        sql.append(" group by e.title, e.startTime, e.location");
        sql.append(" order by e.startTime");

        List<Event> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery(sql.toString(), null);

            while (cursor.moveToNext()) {
                result.add(Event.create(cursor));
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Writes only the checked flag and matches on the string calendar_id, not on the numeric _id.
     */
    public void updateCalendar(Calendar calendar) {
        ContentValues cv = new ContentValues();

        cv.put("checked", calendar.isChecked());

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.update("calendars", cv, "calendar_id= ?",
                    new String[]{calendar.getCalendarId()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses OrmLite's DeleteBuilder to remove every calendar whose updated value differs from
     * updateTimeMillis. A SQLException is only printed, so the caller is not told when nothing was
     * deleted.
     */
    public void deleteExpiredCalendars(long updateTimeMillis) {
        RuntimeExceptionDao<Calendar, Integer> dao = getRuntimeExceptionDao(Calendar.class);
        try {
            DeleteBuilder<Calendar, Integer> db = dao.deleteBuilder();
            db.where().ne("updated", updateTimeMillis);
            dao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts as an upsert keyed by calendar_id. When the calendar already exists, the stored primary
     * key and checked flag are copied onto the passed object before the update, so a refresh keeps
     * the selection already stored for that calendar. The argument itself is changed.
     */
    public void createCalendar(Calendar calendar) {
        RuntimeExceptionDao<Calendar, Integer> dao = getRuntimeExceptionDao(Calendar.class);
        Calendar c = getCalendarById(calendar.getCalendarId());
        if (c != null) {
            calendar.setId(c.getId());
            calendar.setChecked(c.isChecked());
            dao.update(calendar);
        } else {
            dao.create(calendar);
        }
    }

    /**
     * Returns all calendars sorted by name. The do/while reads the first row before advancing, and
     * an empty table yields an empty list.
     */
    public List<Calendar> selectAllCalendars() {
        List<Calendar> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    "_id",
                    "calendar_id",
                    "name",
                    "icon",
                    "checked",
                    "updated"
            };

            cursor = db.query("calendars",
                    projection,
                    null,
                    null,
                    null,
                    null,
                    "name"
            );

            if (cursor.moveToFirst()) {
                do {
                    result.add(Calendar.create(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * String.valueOf turns a null calendarId into the text "null", so the query then matches only
     * a calendar whose id is that literal text. The method returns the first match or null.
     */
    public Calendar getCalendarById(String calendarId) {
        Calendar result = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    "_id",
                    "calendar_id",
                    "name",
                    "icon",
                    "checked",
                    "updated"
            };

            cursor = db.query("calendars",
                    projection,
                    "calendar_id= ?",
                    new String[]{String.valueOf(calendarId)},
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                result = Calendar.create(cursor);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * A count(*) query always yields exactly one row, so this returns 0 for an empty table rather
     * than failing.
     */
    public int getCalendarsCount() {
        int result = 0;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    "count(*)"
            };

            cursor = db.query("calendars",
                    projection,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Counts only the calendars whose checked flag is 1, which are the calendars whose events the
     * filtered event queries return.
     */
    public int getSelectedCalendarsCount() {
        int result = 0;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    "count(*)"
            };

            cursor = db.query("calendars",
                    projection,
                    "checked = 1",
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }
}
