/*
 * Runs the event sync on the IntentService worker thread. It takes the date range from the intent
 * or defaults to thirty days from today's midnight, then loads every stored calendar through
 * EventsLoader and counts the ones that fail. When the device is offline or every calendar fails,
 * it saves a failed status and sends RESULT_ERROR with a message to the optional ResultReceiver.
 * Otherwise it saves OK, sends RESULT_COMPLETED, hands the new-event total to a Handler that posts
 * a notification, and refreshes the home-screen widget.
 */
package com.evlevik.localguide.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.evlevik.common.util.Env;
import com.evlevik.localguide.R;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.intent.IntentHelper;
import com.evlevik.localguide.util.AppSettings;
import com.evlevik.localguide.util.Extras;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;

public class DataLoadService extends IntentService {
	private static final String NAME = DataLoadService.class.getSimpleName();
	/**
	 * Result codes sent through the caller's ResultReceiver; an error result carries its text
	 * under EXTRA_ERROR_MSG.
	 */
	public static int RESULT_COMPLETED = 0;
	public static int RESULT_ERROR = 1;
	public static final String KEY_RECEIVER = "com.evlevik.cyberfit.RunningService.KEY_RECEIVER";
	public static final String ACTION_SYNC_EVENTS = "com.evlevik.localguide.action.ACTION_SYNC_EVENTS";
	public static final String EXTRA_ERROR_MSG = "RESULT_ERROR_MSG";

	/**
	 * Created with the service, so it is bound to the constructing thread's looper rather than the
	 * worker thread.
	 */
	private NewEventsHandler handler = new NewEventsHandler();
	private static final int NEW_EVENTS = 1;
	/**
	 * A fixed id means each new notification replaces the previous one instead of stacking.
	 */
	public static final int NEW_EVENTS_NOTIFICATION_ID = 101;
	
	/**
	 * Counted on the worker thread; the handler gets the total in its message, so a sync queued
	 * next can't change it under the handler.
	 */
	private int newEventsCounter;

	public enum SyncStatus {
		OK, FAILED
	}

	private class NewEventsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == NEW_EVENTS) {
				int newEventsCounter = msg.arg1;
				// A sync that found no new events posts nothing.
				if (newEventsCounter > 0) {

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							DataLoadService.this)
							.setSmallIcon(R.drawable.launch_icon)
							.setContentTitle(
									getString(R.string.app_name) + ": new events")
							.setContentText("You have " + newEventsCounter + " new events")
							.setAutoCancel(true);

					Intent resultIntent = new Intent(DataLoadService.this,
							Events.class);
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.create(DataLoadService.this);

					// Adds the parent activities declared for Events, so Back from the
					// notification leads through them.
					stackBuilder.addParentStack(Events.class);

					stackBuilder.addNextIntent(resultIntent);
					// With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent is
					// reused and its extras are replaced.
					PendingIntent resultPendingIntent = stackBuilder
							.getPendingIntent(0,
									PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(NEW_EVENTS_NOTIFICATION_ID,
							mBuilder.build());
				}
			}
		}
	}

	/**
	 * Overwritten by each sync intent; it is null when the caller attached no receiver.
	 */
	private ResultReceiver resultReceiver;

	public DataLoadService() {
		super(NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && intent.getAction() != null) {

			if (intent.getAction().equals(ACTION_SYNC_EVENTS)) {
				resultReceiver = intent.getParcelableExtra(KEY_RECEIVER);

				if (Env.isConnected(this)) {
					long startTime;
					long endTime;
					// Both extras must be present; if only one was given, the default range is
					// used.
					if (intent.hasExtra(Extras.EXTRA_START_DATE)
							& intent.hasExtra(Extras.EXTRA_END_DATE)) {
						startTime = intent.getLongExtra(
								Extras.EXTRA_START_DATE, 0);
						endTime = intent.getLongExtra(Extras.EXTRA_END_DATE,
								0);
					} else {
						// default range: from today's midnight, 30 days ahead
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						startTime = calendar.getTime().getTime();
						// For example, a run at 15:40 starts at that day's 00:00 and ends at 00:00
						// thirty days later.
						calendar.add(Calendar.DAY_OF_YEAR, 30);
						endTime = calendar.getTime().getTime();
					}
					// Reset for every intent because the field outlives a single sync.
					newEventsCounter = 0;
					int failedCalendarsCounter = 0;
					// Fully qualified because java.util.Calendar is imported for the date math.
					for (com.evlevik.localguide.model.Calendar c : EventsDatabaseHelper.get(this)
							.selectAllCalendars()) {
						try {
							newEventsCounter += EventsLoader.loadData(
									DataLoadService.this
											.getApplicationContext(), c,
									startTime, endTime);
						} catch (IOException e) {
							failedCalendarsCounter++;
							Log.e(DataLoadService.class.getSimpleName(),
									e.getMessage(), e);
						} catch (JSONException e) {
							failedCalendarsCounter++;
							Log.e(DataLoadService.class.getSimpleName(),
									e.getMessage(), e);
						}
					}
					// The count is read again after the loop. With 3 calendars and 2 failures the
					// result is OK; with no calendars, 0 equals 0 and the sync is recorded as
					// failed.
					if (failedCalendarsCounter == EventsDatabaseHelper.get(this)
							.getCalendarsCount()) {
						new AppSettings(this).saveLastEventsSyncStatus(
								SyncStatus.FAILED,
								getString(R.string.failed_to_sync_events_server_error));
						if (resultReceiver != null) {
							Bundle data = new Bundle();
							data.putString(
									EXTRA_ERROR_MSG,
									getString(R.string.failed_to_sync_events_server_error));
							resultReceiver.send(RESULT_ERROR, data);
						}
					} else {
						new AppSettings(this).saveLastEventsSyncStatus(
								SyncStatus.OK, "");
						if (resultReceiver != null) {
							resultReceiver.send(RESULT_COMPLETED, null);
						}
						// The total travels in arg1, so the handler reads a copy taken at this
						// point.
						handler.obtainMessage(NEW_EVENTS, newEventsCounter, 0).sendToTarget();
						IntentHelper.forceUpdateHomeScreenWidget(this);
					}
				} else {
					new AppSettings(this)
							.saveLastEventsSyncStatus(
									SyncStatus.FAILED,
									getString(R.string.failed_to_sync_events_no_connection));
					if (resultReceiver != null) {
						Bundle data = new Bundle();
						data.putString(EXTRA_ERROR_MSG,
								getString(R.string.failed_to_sync_events_no_connection));
						resultReceiver.send(RESULT_ERROR, data);
					}
				}

			}
		}
	}
}
