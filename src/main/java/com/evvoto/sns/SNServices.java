/*
 * Hands text to other apps through Android intents. postToWallTwitter opens Twitter's tweet web
 * intent with the text encoded into it. share opens the system chooser on the DEFAULT message and
 * attaches replacement extras keyed by package, so the Twitter, Facebook and e-mail apps each
 * receive their own text and link. saveSettings writes the app name to private preferences.
 */
package com.evvoto.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evvoto.sns.util.ShareMessage;
import com.evvoto.sns.util.ShareMessageBundle;
import com.evvoto.sns.util.ShareMessageType;

/**
 * Posts and shares through the social networks' apps and web intents; signing in to a network is
 * left to its own app or page.
 */
public class SNServices {
    private static final String PREFS_NAME = "sns_settings";
    private static final String KEY_APP_NAME = "app_name";
    private static final String TWITTER_WEB_INTENT = "https://twitter.com/intent/tweet?text=";

    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String EMAIL_PACKAGE = "com.google.android.gm";

    private final String appName;

    public SNServices(String appName) {
        this.appName = appName;
    }

    /**
     * Stores the settings for the library's later calls.
     */
    public static void saveSettings(ShareSettings settings, Context ctx) {
        // commit() writes synchronously and returns only after the preference is stored.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_APP_NAME, settings.getAppName()).commit();
    }

    /**
     * Opens Twitter's tweet page (or its app) with the text filled in.
     */
    public void postToWallTwitter(String text, Context ctx) {
        // Uri.encode escapes spaces, & and #, so text such as "A & B" stays one text parameter
        // instead of cutting the query short.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_WEB_INTENT + Uri.encode(text)));
        intent.putExtra(Intent.EXTRA_TITLE, appName);
        ctx.startActivity(intent);
    }

    /**
     * Opens the system chooser for the DEFAULT message; Twitter, Facebook and the e-mail app get
     * their own messages instead.
     */
    public static void share(Context ctx, String title, ShareMessageBundle bundle, ShareSettings settings) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The bundle must hold a DEFAULT message, because its text is read directly here.
        send.putExtra(Intent.EXTRA_TEXT, bundle.getMessage(ShareMessageType.DEFAULT).getMessage());

        Bundle replacements = new Bundle();
        putReplacement(replacements, TWITTER_PACKAGE, title, bundle.getMessage(ShareMessageType.TWITTER));
        putReplacement(replacements, FACEBOOK_PACKAGE, title, bundle.getMessage(ShareMessageType.FACEBOOK));
        putReplacement(replacements, EMAIL_PACKAGE, title, bundle.getMessage(ShareMessageType.EMAIL));

        Intent chooser = Intent.createChooser(send, settings.getAppName());
        // The chooser looks up the picked app's package in this bundle and lays that entry's
        // extras over the send intent, so only the three listed packages get other text.
        chooser.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacements);
        ctx.startActivity(chooser);
    }

    private static void putReplacement(Bundle replacements, String packageName, String title, ShareMessage message) {
        if (message == null) {
            // A network without a message gets no entry and so receives the DEFAULT text.
            return;
        }
        Bundle extras = new Bundle();
        extras.putString(Intent.EXTRA_SUBJECT, title);
        extras.putString(Intent.EXTRA_TEXT, message.getLink() == null || message.getLink().length() == 0
                ? message.getMessage() : message.getMessage() + " " + message.getLink());
        replacements.putBundle(packageName, extras);
    }
}
