/*
 * When a broadcast arrives and the device is connected, starts an events sync, but only if the
 * stored settings say the last sync was not OK.
 */
package com.evlevik.localguide.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlevik.common.util.Env;
import com.evlevik.localguide.intent.IntentHelper;
import com.evlevik.localguide.util.AppSettings;

public class ConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Env.isConnected(context)) {
			if (!new AppSettings(context).isLastSyncOk()) {
				IntentHelper.syncEvents(context);
			}
		}
	}
}
