/*
 * Holds the app's keys for outside services and builds the share library's settings, named by the
 * app_name string resource.
 */
package com.evlevik.localguide.util;

import android.content.Context;

import com.evlevik.localguide.R;
import com.evvoto.sns.ShareSettings;

/**
 * Keys and settings for the outside services the app reports to and shares through.
 */
public class Settings {
    /**
     * No crash-reporting key is set up for this build.
     */
    public static final String BUGSENSE_API_KEY = "";

    public static ShareSettings getShareSettings(Context ctx) {
        return new ShareSettings(ctx.getString(R.string.app_name));
    }
}
