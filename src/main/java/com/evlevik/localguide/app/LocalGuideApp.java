/*
 * Application subclass that, as the process starts, loads calendars, schedules a daily update
 * broadcast to DataLoadReceiver and creates a cache of typefaces read from the fonts asset folder.
 * The events database helper is handed out through getSystemService under
 * EventsDatabaseHelper.NAME, and it stays null there until initEventsDbHelper has run.
 * stopPeriodicDataUpdate cancels the PendingIntent that startPeriodicDataUpdate stored, so a stop
 * must follow a start.
 */
package com.evlevik.localguide.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.receiver.DataLoadReceiver;
import com.evlevik.localguide.service.CalendarsLoader;

import java.sql.Timestamp;
import java.util.HashMap;

public class LocalGuideApp extends Application {
	/**
	 * Keyed by asset file name. It also holds the serif fallback for a name whose asset failed to
	 * load, so a failed load is tried only once.
	 */
	private HashMap<String, Typeface> typefaceCache; 
	/**
	 * Volatile, so a helper set by initEventsDbHelper on one thread is seen by getSystemService on
	 * another.
	 */
	private volatile EventsDatabaseHelper eventsDatabaseHelper;
	private PendingIntent pendingIntent;
	
	public static final String HELVETICA_TYPEFACE = "Helvetica.ttf";
	public static final String HELVETICA_BOLD_TYPEFACE = "Helvetica_Bold.ttf";
	
	private static final String ACTION_UPDATE_DATA = "com.evvoto.chicagolocal.UPDATE_DATA";
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		CalendarsLoader.load(this);
		startPeriodicDataUpdate();
		typefaceCache = new HashMap<String, Typeface>();
	}
	
	@Override
	public Object getSystemService(String name) {
		// Callers ask for the helper by this name, as with a platform service; before
		// initEventsDbHelper this returns null.
		if (EventsDatabaseHelper.NAME.equals(name)) {
			return eventsDatabaseHelper;
		} else {
			return super.getSystemService(name);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		stopPeriodicDataUpdate();
	}
	
	public void startPeriodicDataUpdate() {
		Intent intent = new Intent(this, DataLoadReceiver.class);
		intent.setAction(ACTION_UPDATE_DATA);
		// An alarm that an earlier start of the process set is kept, so that restarts within a day
		// don't push the update further away.
		boolean alarmSet = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
		// Stored in the field even when an alarm already exists, so stopPeriodicDataUpdate has the
		// PendingIntent to cancel.
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (alarmSet) {
			return;
		}

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first broadcast comes one day from now, then once a day. ELAPSED_REALTIME does not
		// wake the device, so a due alarm fires at the next wake.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
		Log.d(getClass().getName(), "Data updater service started at " + new Timestamp(System.currentTimeMillis()).toString());
	}
	
	public void stopPeriodicDataUpdate() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancels both the alarm and the PendingIntent itself, so the next startPeriodicDataUpdate
		// finds no existing broadcast and schedules afresh.
		am.cancel(pendingIntent);
		pendingIntent.cancel();
		pendingIntent = null;
	}
	
	@Override
	public Display getDisplay() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
	
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public void initEventsDbHelper() {
		eventsDatabaseHelper = new EventsDatabaseHelper(this);
	}
	
	public Typeface getTypeface(String typefaceName) {
		Typeface result = typefaceCache.get(typefaceName);
		
		if(result == null) {
			try {
				// Loads "fonts/" plus the name, e.g. fonts/Helvetica.ttf for HELVETICA_TYPEFACE;
				// any failure falls back to the default serif face.
				result = Typeface.createFromAsset(getAssets(),"fonts/" + typefaceName);
			} catch (Exception e) {
				result = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			}
			typefaceCache.put(typefaceName, result);
		}
		
		return result;
	}
}
