/*
 * Shows the event submission web form inside the app, in a WebView under the action bar titled
 * "Submit Event". A crash-reporting session opens in onCreate and closes in onDestroy.
 */
package com.evlevik.localguide.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bugsense.trace.BugSenseHandler;
import com.evlevik.localguide.R;
import com.evlevik.localguide.util.Settings;

/**
 * Shows the event submission form.
 */
public class SubmitEventScreen extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BugSenseHandler.initAndStartSession(this, Settings.BUGSENSE_API_KEY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_browsing_screen);
        setupActionBar("Submit Event");

        WebView webView = (WebView) findViewById(R.id.webview);
        // A WebView runs no JavaScript by default; the form page is loaded with it enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the form open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The form's address comes from a string resource.
        webView.loadUrl(getString(R.string.event_submission_form_url));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BugSenseHandler.closeSession(this);
    }
}
