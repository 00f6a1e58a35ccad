/*
 * Restarts the app's periodic data update whenever a broadcast arrives; the cast fails unless the
 * application object is a LocalGuideApp.
 */
package com.evlevik.localguide.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlevik.localguide.app.LocalGuideApp;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		((LocalGuideApp) context.getApplicationContext())
				.startPeriodicDataUpdate();

	}
}
