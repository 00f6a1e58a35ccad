/*
 * Two device checks read from system state: whether the active network is connected, and whether
 * the screen's size class is large or bigger.
 */
package com.evlevik.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Env {

    /**
     * True while the active network is connected.
     */
    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Large and extra large screens count as tablets.
     */
    public static boolean isTablet(Context ctx) {
        // The mask keeps only the size bits of screenLayout; the size constants rise from small
        // through normal and large to xlarge, so comparing against LARGE covers both large and
        // xlarge.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
