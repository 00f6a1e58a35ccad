package com.evlevik.localguide;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.evlevik.localguide.activity.EventDetails;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.appwidget.EventsListWidgetProvider;
import com.evlevik.localguide.appwidget.EventsListWidgetService;
import com.evlevik.localguide.appwidget.EventsWidgetProvider;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.intent.IntentHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.Extras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        Host.startStubs();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private List<Event> nearest() {
        return EventsDatabaseHelper.get(app).selectFilteredNearestEvents(new Date(), true);
    }

    private String shown(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.event)).getText().toString();
    }

    private static String text(Event event) {
        return Html.fromHtml(event.constructEventString()).toString();
    }

    private ShadowAlarmManager.ScheduledAlarm refreshAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (EventsWidgetProvider.FORCE_UPDATE_HOME_SCREEN_WIDGET.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void eventsWidgetShowsNearestEventAndItsArrowsWrap() throws Exception {
        Host.sync();
        List<Event> events = nearest();
        int[] ids = widgets.createWidgets(EventsWidgetProvider.class, R.layout.widget, 2);
        int id = ids[0];
        assertEquals(text(events.get(0)), shown(id));
        assertEquals(events.get(0).getEndTime(), refreshAlarm().getTriggerAtMs());

        // The first widget's arrow moves that widget alone, though the second was updated last.
        widgets.getViewFor(id).findViewById(R.id.right_arrow).performClick();
        Host.idle();
        assertEquals(text(events.get(1)), shown(id));
        assertEquals(text(events.get(0)), shown(ids[1]));
        widgets.getViewFor(id).findViewById(R.id.left_arrow).performClick();
        Host.idle();
        widgets.getViewFor(id).findViewById(R.id.left_arrow).performClick();
        Host.idle();
        assertEquals(text(events.get(events.size() - 1)), shown(id));
        widgets.getViewFor(id).findViewById(R.id.right_arrow).performClick();
        Host.idle();
        assertEquals(text(events.get(0)), shown(id));

        // The forced update that a sync or the filter screen sends shows the new nearest event.
        com.evlevik.localguide.model.Calendar calendar = EventsDatabaseHelper.get(app).getCalendarById(events.get(0).getCalendarId());
        calendar.setChecked(false);
        EventsDatabaseHelper.get(app).updateCalendar(calendar);
        IntentHelper.forceUpdateHomeScreenWidget(app);
        Host.idle();
        assertEquals(text(nearest().get(0)), shown(id));
    }

    @Test
    public void eventsWidgetWithoutEventsIsLeftAsItWas() {
        int id = widgets.createWidget(EventsWidgetProvider.class, R.layout.widget);
        assertEquals("", shown(id));
        assertNull(refreshAlarm());
    }

    /**
     * A row as the widget host shows it, inside the list, where its fill-in intent is kept on the
     * row's view.
     */
    private View applyInList(RemoteViews row) {
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(app, new FrameLayout(app));
    }

    private static Intent fillIn(View row) {
        Object response = row.findViewById(R.id.root).getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"));
        return org.robolectric.util.ReflectionHelpers.getField(response, "mFillIntent");
    }

    @Test
    public void listWidgetRowsHaveDayHeadersMarksAndAFooter() throws Exception {
        Host.sync();
        List<Event> events = nearest();
        Event favorite = events.get(1);
        favorite.setFavorite(true);
        EventsDatabaseHelper.get(app).updateEventFavorite(favorite);
        int id = widgets.createWidget(EventsListWidgetProvider.class, R.layout.eventslist_appwidget);

        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(EventsListWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        assertEquals(events.size() + 1, factory.getCount());

        for (int i = 0; i < events.size(); i++) {
            View row = applyInList(factory.getViewAt(i));
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(events.get(i).getStartTime());
            Calendar previous = Calendar.getInstance();
            previous.setTimeInMillis(i == 0 ? 0 : events.get(i - 1).getStartTime());
            boolean newDay = i == 0 || day.get(Calendar.DAY_OF_YEAR) != previous.get(Calendar.DAY_OF_YEAR);
            assertEquals("row " + i, newDay ? View.VISIBLE : View.GONE, row.findViewById(R.id.header).getVisibility());
            assertEquals(events.get(i).getEventTitle(), ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.favorite).getVisibility());
            assertEquals(events.get(i).isGlobal() ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.global_tag).getVisibility());
            Intent fillIn = fillIn(row);
            assertEquals(events.get(i).getLink(), ((Event) fillIn.getSerializableExtra(Extras.EXTRA_EVENT)).getLink());
            assertEquals(new Date(events.get(i).getStartTime()), fillIn.getSerializableExtra(Extras.EXTRA_DATE));
        }
        assertEquals(R.layout.eventlist_appwidget_footer, factory.getViewAt(events.size()).getLayoutId());

        // A tapped row: the provider's template, filled in with the row's extras, opens Events,
        // which opens the event's details.
        Intent events0 = new Intent(app, Events.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent template = PendingIntent.getActivities(app, 0, new Intent[]{events0}, PendingIntent.FLAG_NO_CREATE);
        assertNotNull(template);
        Intent tapped = new Intent(shadowOf(template).getSavedIntents()[0]);
        tapped.fillIn(fillIn(applyInList(factory.getViewAt(0))), 0);
        Events screen = Robolectric.buildActivity(Events.class, tapped).setup().get();
        Intent details;
        do {
            details = shadowOf(screen).getNextStartedActivity();
        } while (!EventDetails.class.getName().equals(details.getComponent().getClassName()));
        assertEquals(events.get(0).getEventTitle(), ((Event) details.getSerializableExtra(Extras.EXTRA_EVENT)).getEventTitle());
        assertTrue(widgets.getViewFor(id).findViewById(R.id.events_list) != null);
    }
}
