/*
 * Lets the user pick reminder times for an event passed in the launching Intent, then on the close
 * action writes the event into the device calendar with those reminders. onCreate reads the event
 * and calendar id first, because the list adapter is built from the event's start time. Picking
 * any alert sets alertSelected and rebuilds the menu, so the close icon becomes a check mark. The
 * close action adds the event only if the calendar lacks it, stores the resulting ids in the local
 * events database, and attaches one reminder per selected value.
 */
package com.evlevik.localguide.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.evlevik.localguide.R;
import com.evlevik.localguide.adapter.AlertsAdapter;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.CalendarUtils;
import com.evlevik.localguide.util.Extras;
import com.evlevik.localguide.util.Settings;

import java.util.List;

public class AlarmSettingsScreen extends SherlockListActivity {

	/**
	 * Deserialized from the launching Intent; setupListView reads its start time, so it must be
	 * non-null.
	 */
	private Event event;
	/**
	 * Target device calendar; -1 when the Intent carries no calendar id.
	 */
	private int calendarId;
	/**
	 * Set once any alert is picked and never cleared; it chooses the close icon.
	 */
	private boolean alertSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The crash-reporting session starts before super.onCreate and is closed in onDestroy.
		BugSenseHandler.initAndStartSession(this, Settings.BUGSENSE_API_KEY);
		super.onCreate(savedInstanceState);
		loadData();
		setupActionBar();
		setupListView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.menu_close, menu);
		
		MenuItem closeMenuItem = menu.findItem(R.id.action_close);
		closeMenuItem.setIcon(alertSelected ? R.drawable.ic_check_mark : R.drawable.btn_cancel);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		if (item.getItemId() == R.id.action_close) {
			List<Integer> alerts = ((AlertsAdapter) getListView().getAdapter()).getSelectedValues();
			// A lone -1 counts as no alarm: [-1] gives false, [15] gives true, and any list of two
			// or more values gives true.
			boolean hasAlarm = (alerts.size() > 1 || (alerts.size() == 1 && alerts.get(0) != -1));
			
			Uri calUri;
			if (!CalendarUtils.eventExists(this, event, calendarId))
                calUri = CalendarUtils.addEventToCalendar(this, calendarId, event, hasAlarm);
			else
				calUri = ContentUris.withAppendedId(Uri.parse(CalendarUtils.getEventsUri()), event.getDeviceCalendarEventId());
			
			// The calendar event id is parsed from the URI's last path segment, so a URI ending in
			// /42 stores 42.
			event.setDeviceCalendarEventId(Integer.parseInt(calUri.getLastPathSegment()));
            event.setDeviceCalendarId(calendarId);
            EventsDatabaseHelper.get(this).updateEvent(event);
            
            if (calUri != null && hasAlarm) {
            	ContentResolver cr = getContentResolver();
            	// Adds one reminder per selected value, keyed by the event id just stored above.
            	for (Integer alert : alerts)
            		CalendarUtils.addEventReminder(cr, event.getDeviceCalendarEventId(), alert);
            }
            
            Toast.makeText(this, "Event has been added to calendar", Toast.LENGTH_SHORT).show();
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BugSenseHandler.closeSession(this);
	}

	private void loadData() {
		event = (Event) getIntent().getSerializableExtra(Extras.EXTRA_EVENT);
		calendarId = getIntent().getIntExtra(Extras.EXTRA_CALENDAR_ID, -1);
	}

	private void setupListView() {
		getListView().setBackgroundColor(getResources().getColor(android.R.color.white));
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
		getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
		getListView().setAdapter(new AlertsAdapter(this, event.getStartTime(), new AlertsAdapter.AlertSelectedListener() {
			@Override
			public void onOnAlertSelected() {
				alertSelected = true;
				// Makes onCreateOptionsMenu run again so the close icon switches to the check
				// mark.
				invalidateOptionsMenu();
			}
		}));
	}
	
	private void setupActionBar() {
        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bkg));
        this.getSupportActionBar().setLogo(R.drawable.transparent_img);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setCustomView(R.layout.custom_view);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((TextView) findViewById(R.id.title)).setText("Event Alert");
    }
}
