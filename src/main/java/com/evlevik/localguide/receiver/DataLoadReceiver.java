/*
 * Starts DataLoadService with the sync-events action for any broadcast; no receiver extra is
 * attached, so results reach only the stored sync status and the notification.
 */
package com.evlevik.localguide.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlevik.localguide.service.DataLoadService;

public class DataLoadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent syncDataIntent = new Intent(context, DataLoadService.class);
        syncDataIntent
                .setAction(DataLoadService.ACTION_SYNC_EVENTS);
        context.startService(syncDataIntent);
    }
}
