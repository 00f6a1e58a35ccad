/*
 * Drives the events list home-screen widget: for every placed instance it binds the list to
 * EventsListWidgetService as a remote adapter, sets a click template that opens the Events
 * activity and names an empty view. Besides the platform's update broadcasts, the
 * FORCE_UPDATE_HOME_SCREEN_WIDGET action rebuilds all instances through onUpdate.
 */
package com.evlevik.localguide.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.evlevik.localguide.R;
import com.evlevik.localguide.activity.Events;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public class EventsListWidgetProvider extends AppWidgetProvider {

	public static String FORCE_UPDATE_HOME_SCREEN_WIDGET = "com.evlevik.localguide.widget.FORCE_UPDATE_APPWIDGET";


	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		if(FORCE_UPDATE_HOME_SCREEN_WIDGET.equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), EventsListWidgetProvider.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			// With no instance placed there is nothing to rebuild.
			if(appWidgetIds.length > 0) {
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int i=0; i<appWidgetIds.length; i++) {
             Intent intent = new Intent(context, EventsListWidgetService.class);
             // Add the app widget ID to the intent extras.
             intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]); 
             // The data Uri is built from the intent with its extras, so each widget id, and with
             // the thread time each update, gives a distinct intent; without it the extras would
             // not count in intent matching and instances could share one adapter factory.
             intent.putExtra("random", SystemClock.currentThreadTimeMillis());
             intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
             
             RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.eventslist_appwidget);
             rv.setRemoteAdapter(appWidgetIds[i], R.id.events_list, intent);
             
             Intent events = new Intent(context, Events.class);
             events.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             events.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             // Rows add their event extras through fill-in intents; FLAG_UPDATE_CURRENT keeps one
             // shared PendingIntent for all instances.
             PendingIntent eventDetailsPendingIntent = PendingIntent.getActivities(context, 0, new Intent[] { events }, PendingIntent.FLAG_UPDATE_CURRENT);
             rv.setPendingIntentTemplate(R.id.events_list, eventDetailsPendingIntent);
             
             rv.setEmptyView(R.id.events_list, R.id.empty_view);
             appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}		
	}
}
