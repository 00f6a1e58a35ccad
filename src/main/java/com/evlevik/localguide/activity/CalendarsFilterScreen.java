/*
 * Shows the stored calendars as a selectable list under a header row that toggles whether global
 * events are shown. Any change, whether from a calendar row, the header CheckBox or the header row
 * itself, sets filterChanged, redraws the menu so the close icon becomes a check mark, and forces
 * the home screen widget to refresh. Leaving by the close action or the back key returns RESULT_OK
 * if anything changed and RESULT_CANCELED otherwise, so the caller can tell whether to reload.
 */
package com.evlevik.localguide.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.evlevik.localguide.R;
import com.evlevik.localguide.adapter.CalendarsAdapter;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.intent.IntentHelper;
import com.evlevik.localguide.util.AppSettings;
import com.evlevik.localguide.util.Settings;

public class CalendarsFilterScreen extends SherlockListActivity {
	
	/**
	 * Holds the show-global-events flag, which the header reads when built and both of its click
	 * listeners write.
	 */
	private AppSettings appSettings;
	
	/**
	 * Set by any change and never cleared; it decides both the result code and the close icon.
	 */
	private boolean filterChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BugSenseHandler.initAndStartSession(this, Settings.BUGSENSE_API_KEY);
		super.onCreate(savedInstanceState);
		// Created before setupListView because the header reads the stored flag while it is being
		// built.
		appSettings = new AppSettings(this);
		setupActionBar();
		setupListView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.menu_close, menu);
		
		MenuItem closeMenuItem = menu.findItem(R.id.action_close);
		// Runs again after each invalidateOptionsMenu, so the icon follows filterChanged.
		closeMenuItem.setIcon(filterChanged ? R.drawable.ic_check_mark : R.drawable.btn_cancel);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.action_close) {
			setResult(filterChanged ? RESULT_OK : RESULT_CANCELED);
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		setResult(filterChanged ? RESULT_OK : RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BugSenseHandler.closeSession(this);
	}
	
	private void setupListView() {
		// The header is added before setAdapter, which older ListView versions require.
		getListView().addHeaderView(getHeaderView());
		getListView().setBackgroundColor(getResources().getColor(android.R.color.white));
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
		getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
		// Lists every calendar from the local database; the adapter reports a selection through
		// the listener below.
		getListView().setAdapter(new CalendarsAdapter(this, EventsDatabaseHelper.get(this).selectAllCalendars(), 
				new CalendarsAdapter.CalendarSelectedListener() {
			@Override
			public void onCalendarSelected() {
				filterChanged = true;
				invalidateOptionsMenu();
				IntentHelper.forceUpdateHomeScreenWidget(CalendarsFilterScreen.this);
			}
		}));
		
	}
	
	private View getHeaderView() {
        RelativeLayout header = (RelativeLayout) getLayoutInflater().inflate(R.layout.multichoice_list_item, null);
        ((TextView) header.findViewById(R.id.title)).setText("Show Global Events");
        ((CheckBox) header.findViewById(R.id.checkbox)).setChecked(appSettings.showGlobalEvents());
        header.findViewById(R.id.checkbox).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled itself when onClick runs, so isChecked is the
				// new state to store.
				boolean checked = ((CheckBox) v).isChecked();
                appSettings.setShowGloablEvents(checked);
                filterChanged = true;
				invalidateOptionsMenu();
				IntentHelper.forceUpdateHomeScreenWidget(CalendarsFilterScreen.this);
			}
        });
        header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the row outside the CheckBox does not toggle it, so the stored
				// setting is inverted and the CheckBox is set to match.
				boolean checked = !appSettings.showGlobalEvents();
                appSettings.setShowGloablEvents(checked);
                ((CheckBox) v.findViewById(R.id.checkbox)).setChecked(checked);
                filterChanged = true;
				invalidateOptionsMenu();
				IntentHelper.forceUpdateHomeScreenWidget(CalendarsFilterScreen.this);
			}
        });
        return header;
    }
	
	private void setupActionBar() {
        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bkg));
        this.getSupportActionBar().setLogo(R.drawable.transparent_img);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setCustomView(R.layout.custom_view);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((TextView) findViewById(R.id.title)).setText("Calendars");
    }
	
}
