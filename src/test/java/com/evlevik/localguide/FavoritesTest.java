/*
 * Robolectric tests of favoriting events. Tapping the star on a day row asks for a device calendar
 * and opens AlarmSettingsScreen. On close, the event and its reminders go into the calendar
 * provider that Host.startStubs registers. count queries that provider, stored re-reads an event
 * row from the app's own database, and favorite drives the path from the row to the alert screen.
 * The tests check inserts, repeated saves, alert selection rules, the close icon, and removal from
 * a row or from the favorites list.
 */
package com.evlevik.localguide;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.evlevik.localguide.activity.AlarmSettingsScreen;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.adapter.AlertsAdapter;
import com.evlevik.localguide.adapter.EventsListAdapter;
import com.evlevik.localguide.adapter.FavoriteEventsListAdapter;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.Extras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test needs the stub server for the sync and the device calendar provider for
        // inserts, both up before any activity is built.
        Host.startStubs();
    }

    /**
     * Counts rows matching a selection in any content URI and closes the cursor; a null selection
     * counts every row.
     */
    private int count(android.net.Uri uri, String selection, String... args) {
        Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private Event stored(Event event) {
        // Reads the event back by _id, so the asserts see what was persisted rather than the
        // in-memory object the UI changed.
        Cursor c = EventsDatabaseHelper.get(app).getReadableDatabase().rawQuery("select * from events where _id = ?",
                new String[]{String.valueOf(event.getId())});
        c.moveToFirst();
        Event result = Event.create(c);
        c.close();
        return result;
    }

    /**
     * Taps the favorite button of the day's first row and picks the device calendar; returns the
     * alert screen it opens.
     */
    private AlarmSettingsScreen favorite(Events events, int day, int calendar) {
        // Pieces are per-day adapters and only row 0 is used, so day must index an
        // EventsListAdapter.
        EventsListAdapter row = (EventsListAdapter) MainScreenTest.days(events).getPieces().get(day);
        row.getView(0, null, new FrameLayout(events)).findViewById(R.id.btn_favorite).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the device calendars by name. Item index 1, "Work", is stored as device
        // calendar id 2 in the first test.
        assertArrayEquals(new CharSequence[]{"Personal", "Work"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(calendar);
        Intent alerts = shadowOf(events).getNextStartedActivity();
        assertEquals(AlarmSettingsScreen.class.getName(), alerts.getComponent().getClassName());
        // The alert screen is built from the very intent the choice started, so whatever extras
        // the app put there reach it.
        return Robolectric.buildActivity(AlarmSettingsScreen.class, alerts).setup().get();
    }

    @Test
    public void favoriteFromRowAddsEventAndAlertsToTheChosenCalendar() throws Exception {
        Events events = MainScreenTest.openSynced();
        Event market = ((EventsListAdapter) MainScreenTest.days(events).getPieces().get(1)).getItem(0);
        AlarmSettingsScreen screen = favorite(events, 1, 1);
        // The event counts as a favorite as soon as a calendar is picked, before the alert screen
        // closes.
        assertTrue(EventsDatabaseHelper.get(app).isEventFavorite(market));

        // "At start of event" is preselected; add "15 minutes before".
        ListAdapter alerts = screen.getListView().getAdapter();
        // Position 3 is the 15-minute alert; clicking its row adds it to the preselected 0.
        alerts.getView(3, null, screen.getListView()).performClick();
        // Closing through this menu item is what saves the event and its reminders.
        shadowOf(screen).clickMenuItem(R.id.action_close);

        Event saved = stored(market);
        assertEquals(2, saved.getDeviceCalendarId());
        // A positive device event id shows the insert happened and its id was written back to the
        // app row.
        assertTrue(saved.getDeviceCalendarEventId() > 0);
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "_id = ? and calendar_id = 2 and title = ? and hasAlarm = 1",
                String.valueOf(saved.getDeviceCalendarEventId()), "Holiday Market Tasting"));
        String eventId = String.valueOf(saved.getDeviceCalendarEventId());
        assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI, "event_id = ? and minutes = 0", eventId));
        assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI, "event_id = ? and minutes = 15", eventId));
        // Exactly two reminders exist in the whole provider, so nothing else was inserted.
        assertEquals(2, count(CalendarContract.Reminders.CONTENT_URI, null));

        // Already in that calendar: not inserted twice.
        AlarmSettingsScreen again = Robolectric.buildActivity(AlarmSettingsScreen.class, new Intent(app, AlarmSettingsScreen.class)
                .putExtra(Extras.EXTRA_EVENT, saved).putExtra(Extras.EXTRA_CALENDAR_ID, 2)).setup().get();
        shadowOf(again).clickMenuItem(R.id.action_close);
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI, null));
        assertEquals(saved.getDeviceCalendarEventId(), stored(market).getDeviceCalendarEventId());

        // Every row sharing the link is a favorite: both slots of the training run.
        favorite(events, 3, 0);
        Event run = ((EventsListAdapter) MainScreenTest.days(events).getPieces().get(3)).getItem(0);
        // Counted in SQL, so both stored rows are checked whichever days show them.
        Cursor c = EventsDatabaseHelper.get(app).getReadableDatabase().rawQuery(
                "select count(*) from events where favorite = 1 and link = ?", new String[]{run.getLink()});
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
    }

    @Test
    public void noneAlertAddsTheEventWithoutReminders() throws Exception {
        Events events = MainScreenTest.openSynced();
        Event market = ((EventsListAdapter) MainScreenTest.days(events).getPieces().get(1)).getItem(0);
        AlarmSettingsScreen screen = favorite(events, 1, 0);
        screen.getListView().getAdapter().getView(0, null, screen.getListView()).performClick();
        // Position 0 selects -1, which replaces the preselected 0 instead of joining it.
        assertEquals(Arrays.asList(-1), ((AlertsAdapter) screen.getListView().getAdapter()).getSelectedValues());
        shadowOf(screen).clickMenuItem(R.id.action_close);

        Event saved = stored(market);
        // With only -1 chosen, the event goes in with hasAlarm 0 and no reminder rows.
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "_id = ? and hasAlarm = 0",
                String.valueOf(saved.getDeviceCalendarEventId())));
        assertEquals(0, count(CalendarContract.Reminders.CONTENT_URI, null));
    }

    @Test
    public void alertRules() {
        // The event starts 10 * 60000 = 600,000 ms after now.
        long start = System.currentTimeMillis() + 10 * 60000;
        AlertsAdapter adapter = new AlertsAdapter(app, start, null);
        FrameLayout parent = new FrameLayout(app);
        assertEquals(Arrays.asList(0), adapter.getSelectedValues());

        // Ten minutes ahead: 15 minutes and longer are covered, so they can't be toggled.
        for (int position = 0; position < adapter.getCount(); position++) {
            View cover = adapter.getView(position, null, parent).findViewById(R.id.cover);
            assertEquals(adapter.getItem(position), position >= 3 ? View.VISIBLE : View.GONE, cover.getVisibility());
        }
        View covered = adapter.getView(4, null, parent).findViewById(R.id.cover);
        // The click lands on the cover view, not the row, and the selection stays [0].
        covered.performClick();
        assertEquals(Arrays.asList(0), adapter.getSelectedValues());

        // Position 2 adds 5 to 0. Position 0 then clears both and leaves -1. Clicking position 2's
        // checkbox instead of its row drops -1 and leaves [5], so -1 never mixes with real alerts.
        adapter.getView(2, null, parent).performClick();
        assertEquals(Arrays.asList(0, 5), adapter.getSelectedValues());
        adapter.getView(0, null, parent).performClick();
        assertEquals(Arrays.asList(-1), adapter.getSelectedValues());
        adapter.getView(2, null, parent).findViewById(R.id.checkbox).performClick();
        assertEquals(Arrays.asList(5), adapter.getSelectedValues());
    }

    @Test
    public void closeIconTurnsToCheckMarkOnceAnAlertIsPicked() throws Exception {
        Events events = MainScreenTest.openSynced();
        AlarmSettingsScreen screen = favorite(events, 1, 0);
        assertEquals(R.drawable.btn_cancel, iconOf(screen));
        screen.getListView().getAdapter().getView(2, null, screen.getListView()).performClick();
        // Idling lets anything the click posted to the main thread run before the icon is read.
        Host.idle();
        assertEquals(R.drawable.ic_check_mark, iconOf(screen));
    }

    /**
     * The close icon of a menu that the screen builds now.
     */
    private int iconOf(AlarmSettingsScreen screen) {
        // A throwaway PopupMenu supplies a real Menu, and the ActionBarSherlock MenuWrapper lets
        // the screen's onCreateOptionsMenu fill it, so the icon reflects the screen's state now.
        android.view.Menu menu = new android.widget.PopupMenu(screen, new View(screen)).getMenu();
        screen.onCreateOptionsMenu(new com.actionbarsherlock.internal.view.menu.MenuWrapper(menu));
        Drawable icon = menu.findItem(R.id.action_close).getIcon();
        // The shadow drawable records the resource id it was created from, which is then compared
        // with R.drawable ids.
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void unfavoriteFromRowRemovesItFromTheDeviceCalendar() throws Exception {
        Events events = MainScreenTest.openSynced();
        AlarmSettingsScreen screen = favorite(events, 1, 1);
        shadowOf(screen).clickMenuItem(R.id.action_close);
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI, null));

        // A new Events activity reads the favorite state from the database, so the row's button
        // now unfavorites.
        events = Robolectric.buildActivity(Events.class).setup().get();
        EventsListAdapter day = (EventsListAdapter) MainScreenTest.days(events).getPieces().get(1);
        View toggle = day.getView(0, null, new FrameLayout(events)).findViewById(R.id.btn_favorite);
        // No dialog is involved: the click alone removes the device event and its reminders and
        // zeroes both device ids.
        toggle.performClick();

        assertEquals(0, count(CalendarContract.Events.CONTENT_URI, null));
        assertEquals(0, count(CalendarContract.Reminders.CONTENT_URI, null));
        Event saved = stored(day.getItem(0));
        assertFalse(saved.isFavorite());
        assertEquals(0, saved.getDeviceCalendarEventId());
        assertEquals(0, saved.getDeviceCalendarId());
    }

    @Test
    public void favoritesListUnfavoriteDismissesRowsAndReloadsTheMainScreen() throws Exception {
        Events events = MainScreenTest.openSynced();
        AlarmSettingsScreen screen = favorite(events, 3, 1);
        shadowOf(screen).clickMenuItem(R.id.action_close);
        // The main screen is rebuilt so the new favorite appears; daysBefore keeps the day adapter
        // object for the last check.
        events = Robolectric.buildActivity(Events.class).setup().get();
        Object daysBefore = MainScreenTest.days(events);

        // The favorites button swaps the list's adapter to the favorites adapter in place.
        events.findViewById(R.id.btn_favorites).performClick();
        StickyListHeadersListView list = (StickyListHeadersListView) events.findViewById(R.id.events_list);
        FavoriteEventsListAdapter favorites = (FavoriteEventsListAdapter) list.getAdapter();
        // Both slots of the training run, a week apart, under their own day headers.
        assertEquals(2, favorites.getCount());
        assertTrue(favorites.getHeaderId(0) != favorites.getHeaderId(1));
        // Measuring and laying out at 480 x 800 px gives the list real child views, so
        // getListChildAt(0) returns the shown row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        Event run = favorites.getItem(0);
        View shown = ((WrapperView) list.getListChildAt(0)).getItem();
        // The height before the tap is compared once the row has been dismissed.
        int height = shown.getLayoutParams().height;
        View toggle = favorites.getView(0, null, list).findViewById(R.id.btn_favorite);
        toggle.performClick();
        // Two seconds of main-looper time let the dismissal and its callbacks finish.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The collapsed row is reused at its own height once its event is gone.
        assertEquals(height, shown.getLayoutParams().height);

        assertEquals(0, favorites.getCount());
        assertFalse(EventsDatabaseHelper.get(app).isEventFavorite(run));
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI, null));
        // Pressing the button again returns to the days; a different adapter object shows they
        // were reloaded after the removal.
        events.findViewById(R.id.btn_favorites).performClick();
        assertNotSame(daysBefore, MainScreenTest.days(events));
    }
}
