/*
 * Checks the event sharing and Twitter screens against the stub server, with events synced into
 * the database before each test. Rows are read by title and passed to EventDetails, whose follow
 * button starts TwitterActivity. Work that reaches the network finishes later, so the tests poll
 * for its visible effect. For the Twitter screen that effect is a toast; for sharing it is the
 * next started activity. The tests cover the message built by ShareUtils, the tweet list and
 * character counter, the share chooser with per-app replacement text, the fallback when shortening
 * fails, and the feedback and rate buttons.
 */
package com.evlevik.localguide;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevik.localguide.activity.EventDetails;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.activity.TwitterActivity;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.Extras;
import com.evlevik.localguide.util.ShareUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startStubs();
        // The sync fills the events table that event() reads from.
        Host.sync();
    }

    /**
     * With several rows of one title, such as the two gallery walk slots, the first row returned
     * is used.
     */
    private Event event(String title) {
        Cursor c = EventsDatabaseHelper.get(app).getReadableDatabase().rawQuery("select * from events where title = ?",
                new String[]{title});
        c.moveToFirst();
        Event event = Event.create(c);
        c.close();
        return event;
    }

    private EventDetails details(String title) {
        Event event = event(title);
        // EventDetails is given both the event and a date, here the event's own start time.
        return Robolectric.buildActivity(EventDetails.class, new Intent(app, EventDetails.class)
                .putExtra(Extras.EXTRA_EVENT, event).putExtra(Extras.EXTRA_DATE, new java.util.Date(event.getStartTime())))
                .setup().get();
    }

    private TwitterActivity follow(String title) throws Exception {
        EventDetails details = details(title);
        details.findViewById(R.id.follow).performClick();
        // Toasts are reset after the click, so the wait below only ends on a toast shown by
        // TwitterActivity.
        ShadowToast.reset();
        final TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // The shortened URL fills the message first, then the tweets arrive with a toast.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return twitter;
    }

    private Intent waitForStarted(final Activity activity) throws Exception {
        // The one-element array lets the anonymous Callable hand back the intent it consumed while
        // polling.
        final Intent[] started = new Intent[1];
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void twitterScreenListsRetweetsCountsAndPosts() throws Exception {
        TwitterActivity twitter = follow("Winter Gallery Walk");
        assertEquals("#GalleryWalk", ((TextView) twitter.findViewById(R.id.title)).getText().toString());
        EditText message = (EditText) twitter.findViewById(R.id.message);
        String shareMessage = message.getText().toString();
        // The stub shortener serves short links under /s/, so the message must hold one of those
        // links and not the event's long link.
        assertTrue(shareMessage, shareMessage.contains(server.getBaseUrl() + "/s/"));
        // The URL is cut from the message between the server's base URL and " via ", and the
        // expected text is rebuilt with it through ShareUtils.
        assertEquals(ShareUtils.createEventShareMessageTwitter(twitter, event("Winter Gallery Walk"),
                shareMessage.substring(shareMessage.indexOf(server.getBaseUrl()), shareMessage.indexOf(" via "))), shareMessage);

        ListView list = ((PullToRefreshListView) twitter.findViewById(R.id.tweets_list)).getRefreshableView();
        // The pull-to-refresh header row comes before the tweets, newest first, and a footer after.
        assertEquals(4, list.getAdapter().getCount());
        // Position 1 is the first tweet after the header row. Clicking it copies a retweet into
        // the message and opens the compose panel.
        list.performItemClick(null, 1, 1);
        assertEquals("RT @riverwalker Best #GalleryWalk yet, do not miss the glass studio", message.getText().toString());
        assertEquals(View.VISIBLE, twitter.findViewById(R.id.lpost).getVisibility());
        // The count reserves a space and the app string that the post appends.
        int length = message.getText().length() + 1 + app.getString(R.string.app_string).length();
        assertEquals("+" + (140 - length), ((TextView) twitter.findViewById(R.id.status)).getText().toString());
        assertTrue(twitter.findViewById(R.id.btnSend).isEnabled());

        message.setText(new String(new char[120]).replace('\0', 'x'));
        // With the app string taken as 24 characters: 120 + 1 + 24 - 140 is 5 over the limit. The
        // status shows -5 and sending is disabled.
        assertEquals("-" + (120 + 1 + 24 - 140), ((TextView) twitter.findViewById(R.id.status)).getText().toString());
        assertFalse(twitter.findViewById(R.id.btnSend).isEnabled());

        message.setText("See you there");
        twitter.findViewById(R.id.btnSend).performClick();
        Intent post = shadowOf(twitter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        // Posting opens a view intent whose text parameter is the message, a space and the app
        // string, and it closes the compose panel.
        assertEquals("See you there " + app.getString(R.string.app_string), post.getData().getQueryParameter("text"));
        assertEquals(View.GONE, twitter.findViewById(R.id.lpost).getVisibility());
    }

    @Test
    public void withoutTagOrTweetsTheComposePanelOpens() throws Exception {
        TwitterActivity twitter = follow("Holiday Market Tasting");
        // An event without its own tag shows #EvleVik as the title.
        assertEquals("#EvleVik", ((TextView) twitter.findViewById(R.id.title)).getText().toString());

        twitter = follow("Chili Cook-off");
        assertEquals("#ChiliCookoff", ((TextView) twitter.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, twitter.findViewById(R.id.lpost).getVisibility());
        // Two rows are only the header and the footer; with no tweets, the compose panel is open
        // from the start.
        assertEquals(2, ((PullToRefreshListView) twitter.findViewById(R.id.tweets_list)).getRefreshableView().getAdapter().getCount());
    }

    @Test
    public void shareSendsTheShortenedUrlAndFallsBackToTheLongOne() throws Exception {
        EventDetails details = details("Winter Gallery Walk");
        details.findViewById(R.id.share).performClick();
        // Sharing waits for the shortened URL, so the chooser is polled for rather than read at
        // once.
        Intent chooser = waitForStarted(details);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Winter Gallery Walk", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(" " + server.getBaseUrl() + "/s/"));
        // The replacement extras give Twitter text with the hashtag and give Facebook text ending
        // in the long event link.
        Bundle replacements = chooser.getBundleExtra(Intent.EXTRA_REPLACEMENT_EXTRAS);
        assertTrue(replacements.getBundle("com.twitter.android").getString(Intent.EXTRA_TEXT).contains("#GalleryWalk"));
        assertTrue(replacements.getBundle("com.facebook.katana").getString(Intent.EXTRA_TEXT).endsWith("http://example.org/gallery-walk"));

        String shortener = System.getProperty("localguide.shortener.url");
        // Port 1 on the local host has no shortener, so the share text falls back to the long link
        // followed by the app tag.
        System.setProperty("localguide.shortener.url", "http://127.0.0.1:1/");
        try {
            details.findViewById(R.id.share).performClick();
            send = waitForStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(" http://example.org/gallery-walk via #EvleVik"));
        } finally {
            System.setProperty("localguide.shortener.url", shortener);
        }
    }

    @Test
    public void twitterMessageKeepsTo140Characters() {
        Event event = event("Winter Gallery Walk");
        String url = "http://sho.rt/1";
        String message = ShareUtils.createEventShareMessageTwitter(app, event, url);
        // In the default layout, the tag, the URL and "via #EvleVik" follow the title.
        assertTrue(message.contains(" #GalleryWalk " + url + " via #EvleVik"));

        // The tag fits, the URL no longer does.
        event.setEventTitle(new String(new char[55]).replace('\0', 't'));
        message = ShareUtils.createEventShareMessageTwitter(app, event, url);
        assertTrue(message.contains(" #GalleryWalk via #EvleVik"));
        assertFalse(message.contains(url));
        assertTrue(message.length() <= 140);

        // A 100-character title leaves room for neither the tag nor the URL.
        event.setEventTitle(new String(new char[100]).replace('\0', 't'));
        message = ShareUtils.createEventShareMessageTwitter(app, event, url);
        assertFalse(message.contains("#GalleryWalk"));
        assertFalse(message.contains(url));
    }

    @Test
    public void feedbackMailAndRateButtons() {
        Events events = Robolectric.buildActivity(Events.class).setup().get();
        // Clears the services Events started during setup, so they don't run later in this test.
        shadowOf(app).clearStartedServices();
        events.findViewById(R.id.btn_feedback).performClick();
        // Feedback opens a chooser wrapping a SENDTO intent with the feedback address and subject.
        Intent chooser = shadowOf(events).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getData().toString());
        assertEquals(app.getString(R.string.feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        events.findViewById(R.id.btn_rate_this_app).performClick();
        assertEquals("market://details?id=com.evlevik.localguide", shadowOf(events).getNextStartedActivity().getData().toString());

        // From here on, an intent that no activity resolves fails to start, so the rate button
        // falls back to an alert dialog.
        shadowOf(app).checkActivities(true);
        events.findViewById(R.id.btn_rate_this_app).performClick();
        assertEquals("Couldn't launch the market", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
