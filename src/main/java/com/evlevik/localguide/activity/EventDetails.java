/*
 * Shows one event taken from the launching Intent and handles its four buttons. onCreate reads the
 * Event and the optional Date extras, fills the title, time, location and description views, and
 * sets the favorite toggle from the database. onClick keeps the event object, the device calendar
 * and the database in step when the toggle flips, or hands off to the share, tweet or browser
 * screens. A crash-reporting session opens in onCreate and closes in onDestroy.
 */
package com.evlevik.localguide.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bugsense.trace.BugSenseHandler;
import com.evlevik.localguide.R;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.CalendarUtils;
import com.evlevik.localguide.util.Extras;
import com.evlevik.localguide.util.Settings;
import com.evlevik.localguide.util.ShareUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One event with its favorite, share, follow and website buttons.
 */
public class EventDetails extends AbstractActivity implements View.OnClickListener {

    /**
     * The event being shown; the favorite toggle edits it in place and writes it back to the
     * database.
     */
    private Event event;
    /**
     * The day the user was browsing, used only for the title; the Intent may not carry it.
     */
    private Date date;
    private ToggleButton favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BugSenseHandler.initAndStartSession(this, Settings.BUGSENSE_API_KEY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details_view);
        event = (Event) getIntent().getSerializableExtra(Extras.EXTRA_EVENT);
        date = (Date) getIntent().getSerializableExtra(Extras.EXTRA_DATE);
        // Title is the weekday and date in the default locale, e.g. "Monday, Mar 04"; without a
        // Date extra the event's start time in milliseconds is used instead.
        setupActionBar(new SimpleDateFormat("EEEE, MMM dd").format(date != null ? date : new Date(event.getStartTime())));

        ((TextView) findViewById(R.id.event_title)).setText(event.getEventTitle());
        ((TextView) findViewById(R.id.time)).setText(Html.fromHtml(event.constructTimeStringFormatted()));
        ((TextView) findViewById(R.id.location)).setText(event.getEventLocation());
        ((TextView) findViewById(R.id.description)).setText(event.getDescription());

        favorite = (ToggleButton) findViewById(R.id.favorites);
        favorite.setChecked(EventsDatabaseHelper.get(this).isEventFavorite(event));
        favorite.setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.follow).setOnClickListener(this);
        findViewById(R.id.website).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == favorite) {
            // The same steps as a favorite tap on a list row.
            event.setFavorite(favorite.isChecked());
            // Becoming a favorite only opens the calendar picker, which starts AlarmSettingsScreen
            // with this event; no device calendar entry is written here.
            if (event.isFavorite()) {
                CalendarUtils.showCalendarSelectionPopup(this, event);
            } else {
                CalendarUtils.removeEventReminder(this, event);
                CalendarUtils.removeEvent(this, event);
                event.setDeviceCalendarEventId(0);
                event.setDeviceCalendarId(0);
            }
            // Both the event row and its favorite flag are saved, after the calendar ids above
            // have been changed.
            EventsDatabaseHelper.get(this).updateEvent(event);
            EventsDatabaseHelper.get(this).updateEventFavorite(event);
        } else if (v.getId() == R.id.share) {
            ShareUtils.shareEvent(this, event);
        } else if (v.getId() == R.id.follow) {
            startActivity(new Intent(this, TwitterActivity.class).putExtra(Extras.EXTRA_EVENT, event));
        } else if (v.getId() == R.id.website) {
            // Opens the link found in the description when there is one, otherwise the event's own
            // link.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(event.hasUrl() ? event.getUrlFromDescription() : event.getLink())));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BugSenseHandler.closeSession(this);
    }
}
