/*
 * Robolectric tests of what the app does when its process starts. They check the calendars seeded
 * in the database, a daily alarm for DataLoadReceiver that survives a restart and a reboot, and
 * the launcher opening Events. They also check the calendar loader's pruning and the merge spinner
 * adapter's position mapping. dailyUpdate scans the shadow alarm manager for the update alarm.
 */
package com.evlevik.localguide;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.app.LocalGuideApp;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Calendar;
import com.evlevik.localguide.receiver.DataLoadReceiver;
import com.evlevik.localguide.service.CalendarsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.Arrays;

import merge.MergeSpinnerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Picks the alarm whose PendingIntent targets DataLoadReceiver by class name, so other alarms
     * don't count. Returns null when none is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm dailyUpdate() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (DataLoadReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void startLoadsCalendarsSchedulesDailyUpdateAndOpensLauncher() {
        EventsDatabaseHelper helper = EventsDatabaseHelper.get(app);
        assertEquals(5, helper.getCalendarsCount());
        assertEquals(3, helper.getSelectedCalendarsCount());
        assertEquals(R.drawable.art, helper.getCalendarById("art@localguide").getIconDrawableRecourse(app));

        ShadowAlarmManager.ScheduledAlarm alarm = dailyUpdate();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // A start of the process an hour later keeps the update where it was.
        ShadowSystemClock.advanceBy(java.time.Duration.ofHours(1));
        // onCreate reruns the start-up code under a clock one hour later. Equal trigger times show
        // the alarm was not rescheduled from the new time.
        app.onCreate();
        assertEquals(alarm.getTriggerAtMs(), dailyUpdate().getTriggerAtMs());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Events.class.getName(), launch.getComponent().getClassName());
        // setup() drives the launched activity through create, start and resume, so its layout
        // exists for the view checks.
        Events events = Robolectric.buildActivity(Events.class, launch).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) events.findViewById(R.id.title)).getText().toString());
        assertNotNull(events.findViewById(R.id.events_list));
    }

    @Test
    public void loadRemovesCalendarsLeftOutAndKeepsUsersChoice() {
        EventsDatabaseHelper helper = EventsDatabaseHelper.get(app);
        Calendar old = new Calendar();
        old.setCalendarId("old@localguide");
        old.setName("Gone");
        old.setIconName("art");
        // The extra calendar is one the loader's list doesn't hold. Tech is checked by hand to see
        // that a reload keeps the user's choice.
        helper.createCalendar(old);
        Calendar tech = helper.getCalendarById("tech@localguide");
        tech.setChecked(true);
        helper.updateCalendar(tech);

        // The first load, which deletes old@localguide, returns true; the second, run right after,
        // returns false.
        assertTrue(CalendarsLoader.load(app));
        assertNull(helper.getCalendarById("old@localguide"));
        assertEquals(5, helper.getCalendarsCount());
        assertTrue(helper.getCalendarById("tech@localguide").isChecked());
        assertFalse(CalendarsLoader.load(app));
    }

    @Test
    public void bootCompletedSchedulesDailyUpdateAgain() {
        ((LocalGuideApp) app).stopPeriodicDataUpdate();
        assertNull(dailyUpdate());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // the receiver has run.
        Host.idle();
        assertNotNull(dailyUpdate());
    }

    @Test
    public void mergeSpinnerAdapterMapsDropDownPositionsAndRefusesViews() {
        MergeSpinnerAdapter adapter = new MergeSpinnerAdapter();
        adapter.addAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, Arrays.asList("a0", "a1", "a2")));
        adapter.addAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1,
                Arrays.asList("b0", "b1", "b2", "b3", "b4")));
        FrameLayout parent = new FrameLayout(app);

        // Counts add up across the pieces: 3 + 5 = 8.
        assertEquals(8, adapter.getCount());
        // Positions past the first adapter shift down by its count, so position 4 is 4 - 3 = 1 in
        // the second adapter, "b1". Position 8 is past the end and yields null.
        assertEquals("b1", ((TextView) adapter.getDropDownView(4, null, parent)).getText().toString());
        assertEquals("a2", ((TextView) adapter.getDropDownView(2, null, parent)).getText().toString());
        assertNull(adapter.getDropDownView(8, null, parent));
        // Only adapters may be added; a plain view, alone or in a list, must throw.
        try {
            adapter.addView(new TextView(app));
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            adapter.addViews(Arrays.asList(new android.view.View(app)), true);
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
