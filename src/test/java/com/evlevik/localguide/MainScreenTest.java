/*
 * Robolectric tests of the Events main screen and the screens it opens. days reads the list's
 * StickyHeadersAdapter, whose pieces are one adapter per day starting at the selected date. titles
 * lists a piece's event titles, and openSynced builds the screen and runs the sync it starts
 * against the stub server. The tests cover first-run contents, a failed sync, today's capped
 * strip, choosing a date, event details and their buttons, the calendar filter and its
 * global-events toggle, empty-day links and opening from the list widget.
 */
package com.evlevik.localguide;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.evlevik.localguide.activity.CalendarsFilterScreen;
import com.evlevik.localguide.activity.EventDetails;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.activity.SubmitEventScreen;
import com.evlevik.localguide.activity.TwitterActivity;
import com.evlevik.localguide.adapter.EventsListAdapter;
import com.evlevik.localguide.adapter.NoEventsListAdapter;
import com.evlevik.localguide.adapter.StickyHeadersAdapter;
import com.evlevik.localguide.adapter.TodayEventsListAdapter;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.service.DataLoadService;
import com.evlevik.localguide.util.AppSettings;
import com.evlevik.localguide.util.Extras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The stubs go up before each test because openSynced's sync fetches from the stub server.
        Host.startStubs();
    }

    static StickyHeadersAdapter days(Activity events) {
        return (StickyHeadersAdapter) ((StickyListHeadersListView) events.findViewById(R.id.events_list)).getAdapter();
    }

    static List<String> titles(ListAdapter piece) {
        List<String> titles = new ArrayList<String>();
        // Pieces that aren't EventsListAdapter, such as a NoEventsListAdapter for an empty day,
        // give an empty list, so a title assert fails instead of throwing.
        if (piece instanceof EventsListAdapter) {
            for (int i = 0; i < piece.getCount(); i++) {
                titles.add(((EventsListAdapter) piece).getItem(i).getEventTitle());
            }
        }
        return titles;
    }

    /**
     * The main screen after its first-run sync.
     */
    static Events openSynced() throws Exception {
        // setup() creates and resumes the screen, which on first run starts the sync service;
        // runStartedServices then runs it and lets its results reach the main thread.
        Events events = Robolectric.buildActivity(Events.class).setup().get();
        Host.runStartedServices();
        return events;
    }

    @Test
    public void firstRunSyncFillsDaysOfCheckedCalendars() throws Exception {
        Events events = openSynced();
        // A finished first sync clears the first-run flag.
        assertFalse(new AppSettings(app).isFurstRun());

        StickyHeadersAdapter days = days(events);
        // There are thirty day pieces, and the first is dated at the selected date's milliseconds.
        assertEquals(30, days.getPieces().size());
        assertEquals(new AppSettings(app).getSelectedDate(Calendar.getInstance()),
                ((EventsListAdapter) days.getPieces().get(0)).getDate().getTime());
        assertEquals(java.util.Arrays.asList("Winter Gallery Walk", "Hockey Night"), titles(days.getPieces().get(0)));
        assertEquals(Collections.singletonList("Museum Free Day"), titles(days.getPieces().get(2)));
        // Day 4 holds only an event of the unchecked tech calendar.
        NoEventsListAdapter empty = (NoEventsListAdapter) days.getPieces().get(4);
        // This day has events, but only in an unchecked calendar, so the message links to the
        // filter. When every calendar is checked, the "submit event" link shows instead.
        assertEquals("adjust the calendar filter", linkText((TextView) empty.getView(0, null, new FrameLayout(app))));

        // A day's header shows its date.
        TextView header = (TextView) days.getHeaderView(0, null, new FrameLayout(app)).findViewById(R.id.day);
        // The header pads the day of month to two digits, so the 4th shows "04".
        assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), header.getText().toString());

        // With global events hidden and RESULT_OK returned from the filter, the screen reloads.
        // Hockey Night and Museum Free Day vanish, so they are global events, and day 2 turns
        // empty.
        new AppSettings(app).setShowGloablEvents(false);
        events.findViewById(R.id.btn_filter).performClick();
        // receiveResult hands the filter's intent back with RESULT_OK, as if the filter screen had
        // finished.
        shadowOf(events).receiveResult(shadowOf(events).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("Winter Gallery Walk"), titles(days(events).getPieces().get(0)));
        assertTrue(days(events).getPieces().get(2) instanceof NoEventsListAdapter);
    }

    @Test
    public void failedFirstSyncShowsItsMessage() throws Exception {
        String feeds = System.getProperty("localguide.feeds.url");
        // Port 1 on the loopback address normally has no listener, so the connection fails and the
        // sync takes its server-error path. The finally restores the feeds URL for later tests.
        System.setProperty("localguide.feeds.url", "http://127.0.0.1:1/");
        try {
            openSynced();
            assertEquals(app.getString(R.string.failed_to_sync_events_server_error), ShadowToast.getTextOfLatestToast());
            assertEquals(DataLoadService.SyncStatus.FAILED, new AppSettings(app).getLastEventsSyncStatus());
        } finally {
            System.setProperty("localguide.feeds.url", feeds);
        }
    }

    @Test
    public void todaysComingEventsAreCapped() throws Exception {
        EventsDatabaseHelper helper = EventsDatabaseHelper.get(app);
        // Five events start 1 s from now, 1 ms apart, and end 1 s after the first start, so they
        // sort in order 0 to 4.
        long start = System.currentTimeMillis() + 1000;
        for (int i = 0; i < 5; i++) {
            Event event = new Event();
            event.setCalendarId("art@localguide");
            event.setEventTitle("Soon " + i);
            event.setEventLocation("Here");
            event.setDescription("Soon");
            event.setLink("http://soon/" + i);
            event.setStartTime(start + i);
            event.setEndTime(start + 1000);
            helper.createEvent(event);
        }
        Events events = Robolectric.buildActivity(Events.class).setup().get();
        LinearLayout today = (LinearLayout) events.findViewById(R.id.item_conatiner);
        // With the default qualifiers the strip holds three rows, earliest first.
        assertEquals(3, today.getChildCount());
        assertEquals("Soon 0", ((TextView) today.getChildAt(0).findViewById(R.id.event_title)).getText().toString());
        // Screens with a side of 800 px or more show four.
        RuntimeEnvironment.setQualifiers("w800dp-h800dp-mdpi");
        assertEquals(4, new TodayEventsListAdapter(app, new ArrayList<Event>(Collections.nCopies(5, new Event()))).getCount());
    }

    @Test
    public void dateChoiceMovesTheDays() throws Exception {
        Events events = openSynced();
        events.findViewById(R.id.date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        ((ShadowDatePickerDialog) shadowOf(dialog)).getOnDateSetListenerCallback().onDateSet(null,
                tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));

        // The stored selected date is local midnight of the picked day, so the expected value
        // clears hour, minute, second and millisecond.
        Calendar midnight = (Calendar) tomorrow.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), new AppSettings(app).getSelectedDate(Calendar.getInstance()));
        // Day 0 is now tomorrow, whose only event in a checked calendar is Holiday Market Tasting.
        assertEquals(Collections.singletonList("Holiday Market Tasting"), titles(days(events).getPieces().get(0)));
    }

    @Test
    public void rowOpensDetailsAndItsButtonsStartWhatTheyName() throws Exception {
        Events events = openSynced();
        EventsListAdapter first = (EventsListAdapter) days(events).getPieces().get(0);
        first.getView(0, null, new FrameLayout(events)).performClick();
        Intent details = shadowOf(events).getNextStartedActivity();
        assertEquals(EventDetails.class.getName(), details.getComponent().getClassName());

        EventDetails screen = Robolectric.buildActivity(EventDetails.class, details).setup().get();
        assertEquals("Winter Gallery Walk", ((TextView) screen.findViewById(R.id.event_title)).getText().toString());
        assertEquals("River North Galleries", ((TextView) screen.findViewById(R.id.location)).getText().toString());
        assertEquals("6:00 PM - 9:00 PM", ((TextView) screen.findViewById(R.id.time)).getText().toString());

        screen.findViewById(R.id.follow).performClick();
        Intent follow = shadowOf(screen).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), follow.getComponent().getClassName());
        // The follow button passes the whole event as a serializable extra.
        assertEquals("Winter Gallery Walk", ((Event) follow.getSerializableExtra(Extras.EXTRA_EVENT)).getEventTitle());

        screen.findViewById(R.id.website).performClick();
        Intent website = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://example.org/gallery-walk", website.getData().toString());
        // A link after text on its line opens alone.
        Event walk = first.getItem(0);
        walk.setDescription("Open studios: http://example.org/gallery-walk tonight");
        // The edited event goes into a copy of the details intent, so only the description differs
        // from the first screen.
        EventDetails other = Robolectric.buildActivity(EventDetails.class, new Intent(details).putExtra(Extras.EXTRA_EVENT, walk)).setup().get();
        other.findViewById(R.id.website).performClick();
        assertEquals("http://example.org/gallery-walk", shadowOf(other).getNextStartedActivity().getData().toString());

        screen.findViewById(R.id.favorites).performClick();
        // The favorites button shows the calendar-choice dialog and already marks the event as a
        // favorite.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(EventsDatabaseHelper.get(app).isEventFavorite(first.getItem(0)));
    }

    @Test
    public void uncheckingACalendarInTheFilterRemovesItsEvents() throws Exception {
        Events events = openSynced();
        events.findViewById(R.id.btn_filter).performClick();
        Intent filter = shadowOf(events).getNextStartedActivityForResult().intent;
        assertEquals(CalendarsFilterScreen.class.getName(), filter.getComponent().getClassName());

        ActivityController<CalendarsFilterScreen> controller = Robolectric.buildActivity(CalendarsFilterScreen.class, filter).setup();
        ListView list = controller.get().getListView();
        // Row 0 is the global-events header; calendars follow by name.
        View art = list.getAdapter().getView(1, null, list);
        assertEquals("Art and Culture", ((TextView) art.findViewById(R.id.name)).getText().toString());
        // Clicking a calendar row unchecks it in the database at once, before the filter screen
        // closes.
        art.performClick();
        assertFalse(EventsDatabaseHelper.get(app).getCalendarById("art@localguide").isChecked());
        shadowOf(controller.get()).clickMenuItem(R.id.action_close);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

        // Delivering RESULT_OK to Events reloads the days; with art unchecked, only Hockey Night
        // is left on day 0.
        shadowOf(events).receiveResult(filter, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("Hockey Night"), titles(days(events).getPieces().get(0)));
    }

    @Test
    public void globalEventsHeaderFlipsTheSettingAndNoChangeCancels() {
        CalendarsFilterScreen screen = Robolectric.buildActivity(CalendarsFilterScreen.class).setup().get();
        // With nothing changed, both the close item and back give RESULT_CANCELED. Each case uses
        // a new screen because the result code stays on the finished one.
        shadowOf(screen).clickMenuItem(R.id.action_close);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        screen = Robolectric.buildActivity(CalendarsFilterScreen.class).setup().get();
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        screen = Robolectric.buildActivity(CalendarsFilterScreen.class).setup().get();
        View header = screen.getListView().getAdapter().getView(0, null, screen.getListView());
        AppSettings settings = new AppSettings(app);
        assertTrue(settings.showGlobalEvents());
        // Clicking the header row flips the setting and its checkbox together, and clicking the
        // box itself flips the setting too.
        header.performClick();
        assertFalse(settings.showGlobalEvents());
        CheckBox box = (CheckBox) header.findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        assertEquals(box.isChecked(), settings.showGlobalEvents());
        screen.onBackPressed();
        // Back after a change gives RESULT_OK, as the close item does.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * The words that an empty day's message links.
     */
    static String linkText(TextView row) {
        Spanned text = (Spanned) row.getText();
        // Only the first clickable span counts; a row without a link throws
        // ArrayIndexOutOfBoundsException and fails the test.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
    }

    @Test
    public void emptyDayLinkOpensTheSubmissionForm() throws Exception {
        EventsDatabaseHelper helper = EventsDatabaseHelper.get(app);
        // With every calendar checked, the filter can't explain an empty day, so its message links
        // to submitting an event.
        for (com.evlevik.localguide.model.Calendar calendar : helper.selectAllCalendars()) {
            calendar.setChecked(true);
            helper.updateCalendar(calendar);
        }
        // No services are run, so the first-run sync loads no events and day 0 shows the empty
        // message.
        Events events = Robolectric.buildActivity(Events.class).setup().get();
        TextView row = (TextView) days(events).getPieces().get(0).getView(0, null, new FrameLayout(events));
        assertEquals("submit event", linkText(row));
        Spanned text = (Spanned) row.getText();
        // The span's onClick is called directly with the row, as a tap on the linked words would
        // call it.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(row);

        Intent submit = shadowOf(events).getNextStartedActivity();
        assertEquals(SubmitEventScreen.class.getName(), submit.getComponent().getClassName());
        SubmitEventScreen screen = Robolectric.buildActivity(SubmitEventScreen.class, submit).setup().get();
        // The form screen's WebView must have loaded the URL from the event_submission_form_url
        // string.
        assertEquals(app.getString(R.string.event_submission_form_url),
                shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void listWidgetRowOpensThatEventsDetails() throws Exception {
        Event event = new Event();
        event.setEventTitle("From widget");
        // The event arrives as an extra on the intent that starts Events, as a list widget row
        // sends it.
        Intent intent = new Intent(app, Events.class).putExtra(Extras.EXTRA_EVENT, event);
        Events events = Robolectric.buildActivity(Events.class, intent).setup().get();
        Intent details = shadowOf(events).getNextStartedActivity();
        // Events may start other activities first, so the loop skips them until it reaches
        // EventDetails or the end of the queue.
        while (details != null && !EventDetails.class.getName().equals(details.getComponent().getClassName())) {
            details = shadowOf(events).getNextStartedActivity();
        }
        assertNotNull(details);
        assertEquals("From widget", ((Event) details.getSerializableExtra(Extras.EXTRA_EVENT)).getEventTitle());
    }
}
