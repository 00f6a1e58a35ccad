/*
 * Runs a home-screen widget that shows one event at a time from the nearest filtered events, with
 * arrows that step through them in a loop. onUpdate shows the first event on every instance and
 * sets a one-shot alarm at that event's end time, whose FORCE_UPDATE_HOME_SCREEN_WIDGET broadcast
 * runs onUpdate again. An arrow click broadcasts NEXT_EVENT_ACTION or PREVIOUS_EVENT_ACTION
 * carrying the shown index and the widget id; onReceive reloads the list, wraps the index and
 * redraws only that instance. The current index lives only in those PendingIntent extras.
 */
package com.evlevik.localguide.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import com.evlevik.localguide.R;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.AppSettings;

import java.util.Date;
import java.util.List;

public class EventsWidgetProvider extends AppWidgetProvider {

	private static final String NEXT_EVENT_ACTION = "com.evlevik.localguide.widget.NEXT_EVENT_ACTION";
	private static final String PREVIOUS_EVENT_ACTION = "com.evlevik.localguide.widget.PREVIOUS_EVENT_ACTION";
	private static final String EXTRA_ROW_ID = "com.evlevik.localguide.widget.EXTRA_ROW_ID";

	public static String FORCE_UPDATE_HOME_SCREEN_WIDGET = "com.evlevik.localguide.widget.FORCE_UPDATE_APPWIDGET";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		AppSettings appSettings = new AppSettings(context);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisAppWidget = new ComponentName(
				context.getPackageName(), EventsWidgetProvider.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

		if(FORCE_UPDATE_HOME_SCREEN_WIDGET.equals(intent.getAction())){
			if(appWidgetIds.length > 0) {
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		} else if(NEXT_EVENT_ACTION.equals(intent.getAction())){
			// A missing index counts as 0. Wrapping example: with three events and index 2 shown,
			// next is 3, which is out of range, so it goes back to 0.
			int nextPosition = intent.getIntExtra(EXTRA_ROW_ID, 0) + 1;
			List<Event> events = EventsDatabaseHelper.get(context).selectFilteredNearestEvents(new Date(), appSettings.showGlobalEvents());
			// With no events the widget is left as it is.
			if (events.isEmpty()) {
				return;
			}

			if(nextPosition >= events.size()) {
				nextPosition = 0;
			}

			Event event = events.get(nextPosition);
			// The list is reloaded at click time, so the position refers to the list as it is now,
			// not as it was when the widget was drawn.
			updateRemoteViews(context, appWidgetManager, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), event, nextPosition);
		} else if(PREVIOUS_EVENT_ACTION.equals(intent.getAction())){
			int prevPosition = intent.getIntExtra(EXTRA_ROW_ID, 0) - 1;
			List<Event> events = EventsDatabaseHelper.get(context).selectFilteredNearestEvents(new Date(), appSettings.showGlobalEvents());
			if (events.isEmpty()) {
				return;
			}

			// Going back from 0 gives -1 and wraps to the last event, e.g. index 2 of three; an
			// index past the end, as when the list has shrunk since it was drawn, also lands on
			// the last event.
			if(prevPosition< 0 || prevPosition >= events.size()) {
				prevPosition = events.size() - 1;
			}

			Event event = events.get(prevPosition);
			updateRemoteViews(context, appWidgetManager, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), event, prevPosition);
		} 
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		List<Event> events = EventsDatabaseHelper.get(context).selectFilteredNearestEvents(new Date(), (new AppSettings(context)).showGlobalEvents());
		// With no upcoming events, neither the views nor the refresh alarm are changed.
		if (events.isEmpty()) {
			return;
		}
		Event event = events.get(0);
		// The alarm follows the first event, so when it ends onUpdate runs again with the list as
		// of that moment.
		setUpNextRefreshAlarm(context, event);

		for (int i = 0; i < appWidgetIds.length; i++) {
			updateRemoteViews(context, appWidgetManager,appWidgetIds[i], event, 0);
		}
	}

	private void updateRemoteViews(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, Event event, int currentIndex) {

		Intent intent = new Intent(context, Events.class);
		// Tapping the event text opens the Events activity; with request code 0 and no flags, all
		// instances share this PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent, 0);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		remoteViews.setTextViewText(R.id.event, Html.fromHtml(event.constructEventString()));
		remoteViews.setOnClickPendingIntent(R.id.event, pendingIntent);

		Intent nextEvent = new Intent(context, EventsWidgetProvider.class);
		nextEvent.setAction(NEXT_EVENT_ACTION);
		nextEvent.putExtra(EXTRA_ROW_ID, currentIndex);
		nextEvent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id is the request code, so each instance has its own PendingIntent per arrow,
		// and FLAG_UPDATE_CURRENT gives it that instance's latest index.
		PendingIntent nextEventPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextEvent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.right_arrow, nextEventPendingIntent);

		Intent prevEvent = new Intent(context, EventsWidgetProvider.class);
		prevEvent.setAction(PREVIOUS_EVENT_ACTION);
		prevEvent.putExtra(EXTRA_ROW_ID, currentIndex);
		prevEvent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Same request code as the next arrow, but the different action keeps the two
		// PendingIntents apart.
		PendingIntent prevEventPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, prevEvent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.left_arrow, prevEventPendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Schedules the forced refresh at the given event's end. The request code and intent are the
	 * same on every call, so each call replaces the pending alarm rather than adding one.
	 */
	private void setUpNextRefreshAlarm(Context ctx, Event event) {
		Intent intent = new Intent(ctx, EventsWidgetProvider.class);
		intent.setAction(FORCE_UPDATE_HOME_SCREEN_WIDGET);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The event end time is wall-clock time
		am.set(AlarmManager.RTC, event.getEndTime(), pendingIntent);
	}
}
