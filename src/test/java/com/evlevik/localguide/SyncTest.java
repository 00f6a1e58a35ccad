/*
 * Drives the sync service end to end against the stub server and checks the resulting events
 * table, settings, notifications and broadcasts. The service can be started in several ways: a
 * scheduled alarm, a connectivity broadcast, IntentHelper, or a direct intent carrying a
 * ResultReceiver. Under Robolectric a started service only runs when runStartedServices is called,
 * and broadcasts need idle() first. Small helpers count rows through raw SQL on the shared
 * database helper. Other tests pin down the date parsing, the AppSettings rules that decide when a
 * sync is due, and the database upgrade from schema 19.
 */
package com.evlevik.localguide;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.evlevik.localguide.appwidget.EventsWidgetProvider;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.intent.IntentHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.receiver.DataLoadReceiver;
import com.evlevik.localguide.service.DataLoadService;
import com.evlevik.localguide.service.EventsLoader;
import com.evlevik.localguide.util.AppSettings;
import com.evlevik.localguide.util.DateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        // Every test starts the stubs again and reads settings through a new AppSettings over the
        // same application.
        server = Host.startStubs();
        settings = new AppSettings(app);
    }

    /**
     * Expects a query whose first column of the first row is a number, such as count(*), which
     * always returns exactly one row.
     */
    private int count(String sql, String... args) {
        Cursor c = EventsDatabaseHelper.get(app).getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private int eventRows() {
        return count("select count(*) from events");
    }

    /**
     * Starts a sync that reports to the returned list, and runs it.
     */
    private List<Integer> syncWithReceiver(final List<String> messages) throws Exception {
        // The receiver has no handler, so results are recorded directly when the service sends
        // them. Both lists are therefore filled by the time runStartedServices returns. A result
        // sent without a bundle adds a null message.
        final List<Integer> results = new ArrayList<Integer>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
                messages.add(resultData == null ? null : resultData.getString(DataLoadService.EXTRA_ERROR_MSG));
            }
        };
        // startService only queues the intent here; the sync itself runs on the next line.
        app.startService(new Intent(app, DataLoadService.class).setAction(DataLoadService.ACTION_SYNC_EVENTS)
                .putExtra(DataLoadService.KEY_RECEIVER, receiver));
        Host.runStartedServices();
        return results;
    }

    @Test
    public void dailyAlarmSyncs() throws Exception {
        // Picks the scheduled alarm whose pending intent targets DataLoadReceiver; if none is
        // found, daily stays null and send() fails the test.
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (DataLoadReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                daily = alarm;
            }
        }
        // Firing the alarm broadcasts to the receiver, idle() delivers it so the receiver can
        // start the service, and runStartedServices performs the sync.
        daily.operation.send();
        Host.idle();
        Host.runStartedServices();

        assertTrue(eventRows() > 0);
        assertTrue(settings.isLastSyncOk());
    }

    @Test
    public void regainedConnectionSyncsOnlyAfterFailedSync() throws Exception {
        // A saved FAILED status is what makes the connectivity broadcast start a sync.
        settings.saveLastEventsSyncStatus(DataLoadService.SyncStatus.FAILED, "failed");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.runStartedServices();
        assertTrue(settings.isLastSyncOk());
        assertTrue(eventRows() > 0);

        // Once the last sync is OK, the same broadcast must start no service at all.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void syncStoresUpdatesAndDeletesEvents() throws Exception {
        IntentHelper.syncEvents(app);
        Host.runStartedServices();

        EventsDatabaseHelper helper = EventsDatabaseHelper.get(app);
        int rows = eventRows();
        // Eight entries in the feeds; the gallery walk and the training run have two time slots each.
        assertEquals(10, rows);
        // The distinct count of start time, calendar and title matching the row count means no
        // slot was stored twice.
        assertEquals(rows, count("select count(distinct startTime || calendarId || title) from events"));
        assertTrue(settings.isLastSyncOk());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DataLoadService.NEW_EVENTS_NOTIFICATION_ID);
        // On a first sync every row is new, so the notification count equals the row count, for
        // example 10 new events.
        assertEquals("You have " + rows + " new events",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(broadcastSent(EventsWidgetProvider.FORCE_UPDATE_HOME_SCREEN_WIDGET));

        // Reads the first of the two gallery walk rows and gives it local state the feeds don't
        // carry: a favorite flag and device calendar ids.
        Cursor c = helper.getReadableDatabase().rawQuery("select * from events where title = ?",
                new String[]{"Winter Gallery Walk"});
        c.moveToFirst();
        Event walk = Event.create(c);
        c.close();
        walk.setFavorite(true);
        helper.updateEventFavorite(walk);
        walk.setDeviceCalendarId(1);
        walk.setDeviceCalendarEventId(7);
        helper.updateEvent(walk);
        // A row that no feed contains, with an old date_updated, which the next sync is expected
        // to remove.
        ContentValues stale = new ContentValues();
        stale.put("calendarId", "art@localguide");
        stale.put("title", "Cancelled Show");
        stale.put("date_updated", 1L);
        helper.getWritableDatabase().insert("events", null, stale);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        IntentHelper.syncEvents(app);
        Host.runStartedServices();

        // The second sync leaves the same row count, deletes the stale row and copies the favorite
        // to both slots sharing the walk's link. It keeps the device calendar ids on the edited
        // row and posts no new-events notification, since nothing was new.
        assertEquals(rows, eventRows());
        assertEquals(0, count("select count(*) from events where title = ?", "Cancelled Show"));
        assertEquals(2, count("select count(*) from events where favorite = 1 and link = ?", walk.getLink()));
        assertEquals(1, count("select count(*) from events where _id = ? and favorite = 1"
                + " and device_calendar_id = 1 and device_calendar_event_id = 7", String.valueOf(walk.getId())));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DataLoadService.NEW_EVENTS_NOTIFICATION_ID));
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyCalendarFailingSavesFailedAndReportsError() throws Exception {
        String feeds = System.getProperty("localguide.feeds.url");
        // Points the feeds at a path the stub server doesn't serve, so every calendar fails; the
        // old value is put back in finally.
        System.setProperty("localguide.feeds.url", server.getBaseUrl() + "/no-such-service/");
        try {
            List<String> messages = new ArrayList<String>();
            List<Integer> results = syncWithReceiver(messages);

            String error = app.getString(R.string.failed_to_sync_events_server_error);
            assertEquals(DataLoadService.RESULT_ERROR, (int) results.get(0));
            assertEquals(error, messages.get(0));
            assertEquals(DataLoadService.SyncStatus.FAILED, settings.getLastEventsSyncStatus());
            assertEquals(error, settings.getLastSyncMessage(app));
            assertEquals(0, eventRows());
        } finally {
            System.setProperty("localguide.feeds.url", feeds);
        }
    }

    @Test
    public void noConnectionSavesFailed() throws Exception {
        // A null active network is what the service treats as having no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> messages = new ArrayList<String>();
        List<Integer> results = syncWithReceiver(messages);

        String error = app.getString(R.string.failed_to_sync_events_no_connection);
        assertEquals(DataLoadService.RESULT_ERROR, (int) results.get(0));
        assertEquals(error, messages.get(0));
        assertFalse(settings.isLastSyncOk());
        assertEquals(error, settings.getLastSyncMessage(app));
    }

    @Test
    public void unknownCalendarFeedIsNotFound() throws Exception {
        com.evlevik.localguide.model.Calendar unknown = new com.evlevik.localguide.model.Calendar();
        unknown.setCalendarId("nobody@localguide");
        try {
            // Loading a calendar that has no feed on the stub server must throw
            // FileNotFoundException; any normal return reaches fail().
            EventsLoader.loadData(app, unknown, System.currentTimeMillis(), System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void feedTimesParse() {
        // One second after the epoch is 1000 ms. Below, 19:00 at -06:00 is 01:00Z on the next day,
        // and .123 adds 123 ms. Likewise 22:00 at +01:30 is 20:30Z.
        assertEquals(1000L, DateTime.parseDateTime("1970-01-01T00:00:01Z").getValue());
        assertEquals(DateTime.parseDateTime("2014-03-06T01:00:00Z").getValue() + 123,
                DateTime.parseDateTime("2014-03-05T19:00:00.123-06:00").getValue());
        assertEquals(DateTime.parseDateTime("2014-03-06T01:00:00Z").getValue(),
                DateTime.parseDateTime("2014-03-05T19:00:00-06:00").getValue());
        assertEquals(DateTime.parseDateTime("2014-03-05T20:30:00Z").getValue(),
                DateTime.parseDateTime("2014-03-05T22:00:00.000+01:30").getValue());
        try {
            // A date without a time is rejected by parseDateTime, while getEventStartTime accepts
            // it and returns local midnight of that day.
            DateTime.parseDateTime("2014-03-05");
            fail();
        } catch (NumberFormatException expected) {
        }
        // clear() zeroes every field, including milliseconds, so the set date is exactly midnight
        // in the default time zone.
        Calendar midnight = Calendar.getInstance();
        midnight.clear();
        midnight.set(2014, Calendar.MARCH, 5);
        assertEquals(midnight.getTime(), EventsLoader.getEventStartTime("2014-03-05"));
        assertEquals(new Date(DateTime.parseDateTime("2014-03-05T19:00:00Z").getValue()),
                EventsLoader.getEventStartTime("2014-03-05T19:00:00Z"));
    }

    @Test
    public void settingsRulesThatSyncRestsOn() {
        // needToSyncEvents is true on a fresh install, even after the first-run flag is cleared,
        // and after a FAILED sync. It is false right after an OK sync. It is true again once the
        // stored sync time is more than a day old; here that is INTERVAL_DAY plus one second,
        // written straight to the preference key.
        assertTrue(settings.needToSyncEvents());
        settings.setFirstRun(false);
        assertTrue("a fresh install has no sync yet", settings.needToSyncEvents());
        settings.saveLastEventsSyncStatus(DataLoadService.SyncStatus.OK, "");
        assertFalse(settings.needToSyncEvents());
        settings.saveLastEventsSyncStatus(DataLoadService.SyncStatus.FAILED, "no luck");
        assertTrue(settings.needToSyncEvents());
        assertEquals("no luck", settings.getLastSyncMessage(app));
        assertEquals(DataLoadService.SyncStatus.FAILED, settings.getLastEventsSyncStatus());
        settings.saveLastEventsSyncStatus(DataLoadService.SyncStatus.OK, "");
        app.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("EXTRA_LAST_SYNC_TIME", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 1000).commit();
        assertTrue(settings.needToSyncEvents());

        Calendar now = Calendar.getInstance();
        // set() leaves milliseconds at their current value, which is why the expected midnight
        // clears them too.
        now.set(2014, Calendar.MARCH, 5, 14, 35, 10);
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // With no saved date, getSelectedDate returns midnight of the given day without changing
        // the argument, so the hour stays 14. A saved date is returned as it was stored.
        assertEquals(midnight.getTimeInMillis(), settings.getSelectedDate(now));
        assertEquals(14, now.get(Calendar.HOUR_OF_DAY));
        settings.setSelctedDate(12345L);
        assertEquals(12345L, settings.getSelectedDate(now));
    }

    @Test
    public void upgradeFromVersion19KeepsRows() {
        // Closes the helper and deletes its file, then builds a version 19 database by hand.
        // Reopening through the app must upgrade it to 20 and keep the favorite event and the
        // checked calendar.
        EventsDatabaseHelper.get(app).close();
        app.deleteDatabase("events.db");
        SQLiteDatabase old = app.openOrCreateDatabase("events.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendarId VARCHAR, title VARCHAR,"
                + " location VARCHAR, startTime BIGINT, endTime BIGINT, date_created BIGINT, date_updated BIGINT,"
                + " description VARCHAR, link VARCHAR, favorite SMALLINT, device_calendar_id INTEGER,"
                + " device_calendar_event_id INTEGER)");
        old.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id VARCHAR, name VARCHAR,"
                + " icon VARCHAR, checked SMALLINT, updated BIGINT)");
        old.execSQL("INSERT INTO events (calendarId, title, location, startTime, endTime, description, link, favorite)"
                + " VALUES ('art@localguide', 'Kept Show', 'Hall', 1000, 2000, 'd', 'http://l', 1)");
        old.execSQL("INSERT INTO calendars (calendar_id, name, icon, checked, updated) VALUES ('art@localguide', 'Art', 'art', 1, 5)");
        old.setVersion(19);
        old.close();

        ((com.evlevik.localguide.app.LocalGuideApp) app).initEventsDbHelper();
        EventsDatabaseHelper helper = EventsDatabaseHelper.get(app);
        List<Event> favorites = helper.selectAllFavoriteEvents();
        assertEquals(1, favorites.size());
        assertEquals("Kept Show", favorites.get(0).getEventTitle());
        assertEquals(1, helper.getCalendarsCount());
        assertTrue(helper.getCalendarById("art@localguide").isChecked());
        assertEquals(20, helper.getReadableDatabase().getVersion());
    }
}
