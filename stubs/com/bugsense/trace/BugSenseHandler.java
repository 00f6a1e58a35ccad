/*
 * Stand-in for BugSense crash reporting (com.bugsense.trace), a service that is not rebuilt here: it
 * only logs when a screen opens and closes its session.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "session closed: " + context.getClass().getSimpleName());
    }
}
