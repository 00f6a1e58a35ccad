package com.evlevik.localguide.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlevik.localguide.R;
import com.evlevik.localguide.service.DataLoadService;

import java.util.Calendar;

/**
 * Class to access various settings stored in Shared Prefs
 * 
 */
public class AppSettings {
	public static final String		PREFS_NAME	= "prefs";
	private SharedPreferences		mainPrefs;

	public AppSettings(Context ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context can't be null");
		}

		// All settings live in one private prefs file; readers and writers must use the same
		// Extras keys.
		mainPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Get last status of events synchronization
	 */
	public DataLoadService.SyncStatus getLastEventsSyncStatus() {
		// With nothing stored the status is OK; a stored string that is no SyncStatus name makes
		// valueOf throw.
		return DataLoadService.SyncStatus.valueOf(mainPrefs.getString(Extras.EXTRA_LAST_SYNC_STATUS, "OK"));
	}

	/**
	 * Set last selected date
	 * 
	 * @param date
	 */
	public void setSelctedDate(long date) {
		// commit() writes synchronously, so the value is saved when this returns.
		mainPrefs.edit().putLong(Extras.EXTRA_LAST_SELECTED_DATE, date).commit();
	}

	/**
	 * Get last selected date
	 * 
	 * @param nowCalendar
	 *            current now date. if last selected date is 0, return now
	 *            calendar shifted to date with 00:00:00
	 */
	public long getSelectedDate(Calendar nowCalendar) {
		long lastSelectedDate = mainPrefs.getLong(Extras.EXTRA_LAST_SELECTED_DATE, 0);

		// Zero means nothing was saved, so fall back to midnight of the given day, e.g. 14:35:10
		// becomes 00:00:00.000 in the calendar's time zone.
		if (lastSelectedDate == 0) {
			// Cloned so the caller's calendar is left unchanged.
			Calendar cal = (Calendar) nowCalendar.clone();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			lastSelectedDate = cal.getTime().getTime();
		}

		return lastSelectedDate;
	}

	/**
	 * Save last calendar synchronization state
	 * 
	 * @param status
	 * @param msg
	 */
	public void saveLastEventsSyncStatus(DataLoadService.SyncStatus status, String msg) {
		// status.toString() is later read back with valueOf, so it must equal the constant name;
		// time, status and message go in one commit.
		mainPrefs.edit().putLong(Extras.EXTRA_LAST_SYNC_TIME, System.currentTimeMillis()).putString(Extras.EXTRA_LAST_SYNC_STATUS, status.toString())
				.putString(Extras.EXTRA_SYNC_EVENTS_FAILED_MSG, msg).commit();
	}

	public boolean showGlobalEvents() {
		return mainPrefs.getBoolean(Extras.EXTRA_SHOW_GLOBAL_EVENTS, true);
	}

	public void setShowGloablEvents(boolean state) {
		mainPrefs.edit().putBoolean(Extras.EXTRA_SHOW_GLOBAL_EVENTS, state).commit();
	}

	/**
	 * Returns true if last sync attempt completed successfully
	 */
	public boolean isLastSyncOk() {
		return DataLoadService.SyncStatus.valueOf(mainPrefs.getString(Extras.EXTRA_LAST_SYNC_STATUS, "OK")) == DataLoadService.SyncStatus.OK;
	}

	/**
	 * Return massage to show to user on failed sync
	 */
	public String getLastSyncMessage(Context ctx) {
		return mainPrefs.getString(Extras.EXTRA_SYNC_EVENTS_FAILED_MSG, ctx.getString(R.string.failed_to_sync_events_server_error));
	}

	/**
	 * Indicates whether there is a necessity in events synchronization
	 * 
	 * @return true one day after last sync, on first launch, or when the last
	 *         sync failed
	 */
	public boolean needToSyncEvents() {
		// True after more than 24 h (86,400,000 ms); with no stored time the default 0 makes it
		// true.
		boolean state = (System.currentTimeMillis() - mainPrefs.getLong(Extras.EXTRA_LAST_SYNC_TIME, 0)) > 24l * 1000l * 3600l;

		boolean firstLaunch = mainPrefs.getBoolean(Extras.EXTRA_FIRST_RUN, true);
		// A missing status counts as FAILED here, unlike the OK default in the getters, so a fresh
		// install always needs a sync.
		boolean syncFailed = mainPrefs.getString(Extras.EXTRA_LAST_SYNC_STATUS, DataLoadService.SyncStatus.FAILED.name()).equals(DataLoadService.SyncStatus.FAILED.name());

		return firstLaunch || syncFailed || state;
	}

	/**
	 * Indicates whether it's first launch of application or not.
	 * 
	 * @return true if application launched the first time, and false otherwise.
	 */
	public boolean isFurstRun() {
		return mainPrefs.getBoolean(Extras.EXTRA_FIRST_RUN, true);
	}

	/**
	 * Set first run variable
	 * 
	 * @param state
	 */
	public void setFirstRun(boolean state) {
		mainPrefs.edit().putBoolean(Extras.EXTRA_FIRST_RUN, state).commit();
	}

}
