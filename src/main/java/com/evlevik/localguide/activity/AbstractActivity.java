/*
 * Base activity of the app's screens. setupActionBar gives each screen the same styled action bar
 * with its title shown in a custom view; subclasses call it after setContentView, because the
 * title view is looked up through the activity.
 */
package com.evlevik.localguide.activity;

import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.evlevik.localguide.R;

/**
 * The app's base screen: ActionBarSherlock's activity, which gives the support action bar, menu
 * inflater, window features and progress indicator on every platform version.
 */
public abstract class AbstractActivity extends SherlockActivity {

    /**
     * The app's action bar with the title in its custom view. Call it before any view holding
     * another R.id.title is shown.
     */
    protected void setupActionBar(CharSequence title) {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bkg));
        getSupportActionBar().setLogo(R.drawable.transparent_img);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setCustomView(R.layout.custom_view);
        // Enabling the custom view puts its R.id.title into the window, which lets the
        // activity-wide findViewById below find and fill it.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((TextView) findViewById(R.id.title)).setText(title);
    }
}
