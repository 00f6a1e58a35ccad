/*
 * Static shortcuts: one sends the widget force-update broadcast, the other starts DataLoadService
 * with its sync-events action.
 */
package com.evlevik.localguide.intent;

import android.content.Context;
import android.content.Intent;

import com.evlevik.localguide.appwidget.EventsWidgetProvider;
import com.evlevik.localguide.service.DataLoadService;

public class IntentHelper {
    public static void forceUpdateHomeScreenWidget(Context ctx) {
        // No component is set, so any receiver registered for this action gets it.
        Intent intent = new Intent(EventsWidgetProvider.FORCE_UPDATE_HOME_SCREEN_WIDGET);
        ctx.sendBroadcast(intent);
    }

    public static void syncEvents(Context ctx) {
        Intent loadEventsIntent = new Intent(ctx, DataLoadService.class);
        loadEventsIntent.setAction(DataLoadService.ACTION_SYNC_EVENTS);
        ctx.startService(loadEventsIntent);
    }
}
