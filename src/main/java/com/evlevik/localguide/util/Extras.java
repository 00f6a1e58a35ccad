/*
 * Holds string keys, each equal to its own constant name; AppSettings uses several of them as
 * SharedPreferences keys, so changing a value loses access to data already stored under the old
 * key.
 */
package com.evlevik.localguide.util;

public class Extras {
	public static final String	EXTRA_CALENDAR_ID			= "EXTRA_CALENDAR_ID";
	public static final String	EXTRA_DATE						= "EXTRA_DATE";

	public static final String	EXTRA_FIRST_RUN						= "EXTRA_FIRST_RUN";
	
	public static final String	EXTRA_START_DATE			= "EXTRA_START_DATE";
	public static final String	EXTRA_END_DATE				= "EXTRA_END_DATE";

	/**
	 * AppSettings.saveLastEventsSyncStatus writes these three keys together, and needToSyncEvents
	 * reads the sync time and status to decide whether to resync.
	 */
	public static final String	EXTRA_LAST_SYNC_TIME			= "EXTRA_LAST_SYNC_TIME";
	public static final String	EXTRA_LAST_SYNC_STATUS			= "EXTRA_LAST_SYNC_STATUS";
	public static final String	EXTRA_SYNC_EVENTS_FAILED_MSG	= "EXTRA_SYNC_EVENTS_FAILED_MSG";
	
	public static final String EXTRA_LAST_SELECTED_DATE = "EXTRA_LAST_SELECTED_DATE";

	public static final String	EXTRA_SHOW_GLOBAL_EVENTS		= "EXTRA_SHOW_GLOBAL_EVENTS";
	
	public static final String EXTRA_CLASS_NAME = "EXTRA_CLASS_NAME";
	
	public static final String EXTRA_EVENT = "EXTRA_EVENT";
}
