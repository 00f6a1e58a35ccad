/*
 * The app's main screen. onCreate sets up the action bar and buttons, registers for the
 * favorites-changed local broadcast, and may start a sync through DataLoadService. loadEvents
 * builds a 30-day list of per-day sections starting at the selected date, plus a strip of today's
 * remaining events. It runs on every resume, after the calendar filter returns OK, after a date is
 * picked, after a sync completes and on each favorites broadcast. The favorites toggle swaps the
 * list's adapter without discarding the day list, which eventsAdapter keeps for switching back.
 */
package com.evlevik.localguide.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bugsense.trace.BugSenseHandler;
import com.evlevik.localguide.R;
import com.evlevik.localguide.adapter.EventsListAdapter;
import com.evlevik.localguide.adapter.FavoriteEventsListAdapter;
import com.evlevik.localguide.adapter.NoEventsListAdapter;
import com.evlevik.localguide.adapter.StickyHeadersAdapter;
import com.evlevik.localguide.adapter.TodayEventsListAdapter;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.service.DataLoadService;
import com.evlevik.localguide.util.AppSettings;
import com.evlevik.localguide.util.Extras;
import com.evlevik.localguide.util.Settings;
import com.evlevik.localguide.util.ShareUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The main screen: the events of the checked calendars day by day from the selected date, today's
 * coming events above them, and the favorites list in their place on demand.
 */
public class Events extends AbstractActivity {

    /**
     * Request code for the calendar filter screen, matched again in onActivityResult.
     */
    public static final int FILTER_CALENDARS_REQUEST_ID = 1;
    /**
     * Local broadcast action; each such broadcast makes this screen rebuild its lists while the
     * receiver is registered, from onCreate until onDestroy.
     */
    public static final String FAVORITES_CHANGED_BROADCAST = "com.evlevik.localguide.FAVORITES_CHANGED_BROADCAST";

    /**
     * As many days as a sync loads.
     */
    private static final int DAYS_TO_SHOW = 30;

    private AppSettings appSettings;
    private EventsDatabaseHelper helper;
    /**
     * The sticky-header list, showing either the day sections or the favorites.
     */
    private StickyListHeadersListView eventsList;
    /**
     * The most recently built day list, kept so the favorites toggle can switch back to it without
     * querying again.
     */
    private StickyHeadersAdapter eventsAdapter;
    /**
     * Container for today's rows, filled view by view from TodayEventsListAdapter rather than as a
     * scrolling list.
     */
    private LinearLayout todayEvents;
    private Button btnDate;
    private ToggleButton btnFavorites;

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent within this app's process
     * reach it.
     */
    private final BroadcastReceiver favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadEvents();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BugSenseHandler.initAndStartSession(this, Settings.BUGSENSE_API_KEY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events);
        appSettings = new AppSettings(this);
        helper = EventsDatabaseHelper.get(this);
        // The action bar's title is looked up before any list row with a title exists.
        setupActionBar(getString(R.string.app_name));
        setupButtons();
        eventsList = (StickyListHeadersListView) findViewById(R.id.events_list);
        todayEvents = (LinearLayout) findViewById(R.id.item_conatiner);
        // Registered here and removed in onDestroy, so broadcasts still reload the lists while the
        // screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(favoritesChangedReceiver,
                new IntentFilter(FAVORITES_CHANGED_BROADCAST));

        // A sync starts only when the settings ask for one; its outcome comes back through the
        // receiver made in syncEvents.
        if (appSettings.needToSyncEvents()) {
            syncEvents();
        }
        // A list widget row starts this screen with its event.
        if (getIntent().hasExtra(Extras.EXTRA_EVENT)) {
            // Passes all extras, the event among them, on to the details screen, which opens on
            // top of this one.
            startActivity(new Intent(this, EventDetails.class).putExtras(getIntent()));
        }
    }

    /**
     * Reloads whenever the screen comes back, so rows carry what the details and alert screens
     * stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the filter screen reloads; a cancelled filter leaves the list as
        // it was.
        if (requestCode == FILTER_CALENDARS_REQUEST_ID && resultCode == RESULT_OK) {
            loadEvents();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the activity is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favoritesChangedReceiver);
        super.onDestroy();
        BugSenseHandler.closeSession(this);
    }

    /**
     * One piece per day, its events or the no-events row; the favorites list keeps its place until
     * it is switched off.
     */
    private void loadEvents() {
        // Passed to both queries so the day sections and today's strip include or leave out global
        // events alike.
        boolean showGlobal = appSettings.showGlobalEvents();
        Calendar day = Calendar.getInstance();
        // A date picked in the dialog is stored as local midnight, so the sections then run from
        // midnight to midnight.
        day.setTimeInMillis(appSettings.getSelectedDate(Calendar.getInstance()));
        // The button shows the start day in upper case, e.g. "MAR 04".
        btnDate.setText(new SimpleDateFormat("MMM dd").format(day.getTime()).toUpperCase());

        StickyHeadersAdapter adapter = new StickyHeadersAdapter(this);
        // Each pass queries from dayStart to the same time one day later, e.g. Mar 4 00:00 to Mar
        // 5 00:00, and leaves day at the next section's start.
        for (int i = 0; i < DAYS_TO_SHOW; i++) {
            Date dayStart = day.getTime();
            // Adding to DAY_OF_YEAR rolls over month and year ends and keeps the wall-clock time
            // across daylight-saving changes.
            day.add(Calendar.DAY_OF_YEAR, 1);
            List<Event> events = helper.selectFilteredEvents(dayStart, day.getTime(), showGlobal);
            // An empty day still gets a section, holding the no-events row, so all 30 days always
            // appear.
            adapter.addAdapter(events.isEmpty() ? new NoEventsListAdapter(this, dayStart)
                    : new EventsListAdapter(this, events, dayStart));
        }
        // Stored even while favorites are on screen, so turning the toggle off shows the fresh day
        // list.
        eventsAdapter = adapter;
        // While the favorites toggle is checked, its adapter stays in place and the new day list
        // waits in eventsAdapter.
        if (!btnFavorites.isChecked()) {
            eventsList.setAdapter(eventsAdapter);
        }
        loadTodayEvents(showGlobal);
    }

    private void loadTodayEvents(boolean showGlobal) {
        // Clearing the time fields and then adding a day gives local midnight at the start of
        // tomorrow.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The span runs from this moment to that midnight, which gives today's events still to
        // come.
        TodayEventsListAdapter adapter = new TodayEventsListAdapter(this,
                helper.selectFilteredEvents(new Date(), tomorrow.getTime(), showGlobal));

        // The strip is rebuilt from scratch on each load, with no recycled view handed to getView;
        // the strip's parent is hidden when there are no rows.
        todayEvents.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            todayEvents.addView(adapter.getView(i, null, todayEvents));
        }
        ((View) todayEvents.getParent()).setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs a sync that reports back here: the list reloads when it completes, its message shows
     * when it fails.
     */
    private void syncEvents() {
        // new Handler() binds to the thread that calls syncEvents, the main thread here, so
        // onReceiveResult runs there and may touch views.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A completed sync clears the first-run flag and rebuilds the list.
                if (resultCode == DataLoadService.RESULT_COMPLETED) {
                    appSettings.setFirstRun(false);
                    loadEvents();
                } else if (resultCode == DataLoadService.RESULT_ERROR) {
                    // Uses the error text from the result bundle when present, otherwise the last
                    // stored sync message.
                    String msg = resultData == null ? null : resultData.getString(DataLoadService.EXTRA_ERROR_MSG);
                    Toast.makeText(Events.this, msg != null ? msg : appSettings.getLastSyncMessage(Events.this),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        // The receiver travels inside the Intent; the service reports its result through it.
        startService(new Intent(this, DataLoadService.class).setAction(DataLoadService.ACTION_SYNC_EVENTS)
                .putExtra(DataLoadService.KEY_RECEIVER, receiver));
    }

    private void setupButtons() {
        btnDate = (Button) findViewById(R.id.date);
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the currently selected date.
                Calendar selected = Calendar.getInstance();
                selected.setTimeInMillis(appSettings.getSelectedDate(Calendar.getInstance()));
                new DatePickerDialog(Events.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar date = Calendar.getInstance();
                        // clear() drops the time fields, so the stored value is local midnight of
                        // the picked day; the month is 0-based in both DatePicker and Calendar.
                        date.clear();
                        date.set(year, month, dayOfMonth);
                        appSettings.setSelctedDate(date.getTimeInMillis());
                        loadEvents();
                    }
                }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under FILTER_CALENDARS_REQUEST_ID.
                startActivityForResult(new Intent(Events.this, CalendarsFilterScreen.class), FILTER_CALENDARS_REQUEST_ID);
            }
        });

        btnFavorites = (ToggleButton) findViewById(R.id.btn_favorites);
        btnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped when the click arrives. Checked shows all
                // favorites, freshly queried on each switch; unchecked puts back the kept day
                // list.
                if (btnFavorites.isChecked()) {
                    eventsList.setAdapter(new FavoriteEventsListAdapter(Events.this, helper.selectAllFavoriteEvents(), eventsList));
                } else {
                    eventsList.setAdapter(eventsAdapter);
                }
            }
        });

        findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an email with an empty body, using the subject and address held in string
                // resources.
                ShareUtils.sendEmail(Events.this, getString(R.string.feedback_email_subject), "",
                        getString(R.string.feedback_email));
            }
        });

        findViewById(R.id.btn_rate_this_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.rateApp(Events.this);
            }
        });
    }
}
