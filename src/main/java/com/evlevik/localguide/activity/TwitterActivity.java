/*
 * Shows tweets for an event's hashtag in a pull-to-refresh list and lets the user post a tweet
 * about the event. onCreate reads the event from the intent, then builds the action bar, the
 * compose panel and the list, and then starts a TweetsLoader. The loader's result replaces the
 * tweets field and is handed to TweetsAdapter on the UI thread. The compose panel starts with
 * share text, and a TextWatcher keeps the remaining-character count and the send button's state in
 * step with it. Tapping a tweet fills the panel with a retweet, and sending posts the message with
 * the app string appended.
 */
package com.evlevik.localguide.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.bugsense.trace.BugSenseHandler;
import com.evvoto.sns.SNServices;
import com.evlevik.common.google.UrlShortener;
import com.evlevik.localguide.R;
import com.evlevik.localguide.adapter.TweetsAdapter;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.model.twitter.Tweet;
import com.evlevik.localguide.twitter.JsonTwitterClient;
import com.evlevik.localguide.twitter.TwitterClient;
import com.evlevik.localguide.util.Extras;
import com.evlevik.localguide.util.Settings;
import com.evlevik.localguide.util.ShareUtils;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for displaying Twitter messages and posting tweets.
 */
public class TwitterActivity extends AbstractActivity implements View.OnClickListener {

    public static final String TAG = TwitterActivity.class.getSimpleName();

    private Button btnShare;
    private Event event;
    private String hashTag;
    private String appString;
    private TextView status;
    private LinearLayout messageLayout;
    private EditText message;
    private TweetsAdapter tweetsAdapter;
    private PullToRefreshListView tweetsList;
    /**
     * Starts as an empty list so the adapter and the item click handler have a list before the
     * first load; each load replaces it with the fetched list.
     */
    private List<Tweet> tweets = new ArrayList<Tweet>();
    private TwitterClient client;
    /**
     * Status text colors, read from resources in init: black while within the limit, the red share
     * color once over it.
     */
    private int defaultColor = 0;
    private int twitterColor = 0;

    /**
     * Last computed length of the outgoing post: message, one space and the app string.
     */
    private int length = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, Settings.BUGSENSE_API_KEY);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.tweets_list);
        this.client = new JsonTwitterClient();
        // loadData has to run first, because setupActionBar shows hashTag and init reads event and
        // appString.
        loadData();
        setupActionBar();
        init();
        initListView();
        // The loader starts last because its onPostExecute uses the adapter, the list and the
        // compose panel made above; passing true shows the action bar spinner during this first
        // load.
        new TweetsLoader(true).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_close) {
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            // Home shows or hides the compose panel instead of leaving the screen.
            messageLayout.setVisibility(messageLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Share settings are saved before the post. The posted text is the message, a space and
        // appString, the same three parts that updateTextStatus counts.
        SNServices.saveSettings(Settings.getShareSettings(this), this);
        SNServices sns = new SNServices(getString(R.string.app_name));
        sns.postToWallTwitter(message.getText().toString() + " " + appString, this);
        messageLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BugSenseHandler.closeSession(this);
    }

    /**
     * Load data
     */
    private void loadData() {
        event = (Event) getIntent().getSerializableExtra(Extras.EXTRA_EVENT);
        hashTag = event.getTagFromDescription();
        // With no tag in the description, a fixed hashtag is used, so the title and search always
        // have a tag.
        if (hashTag.length() == 0) {
            hashTag = "#EvleVik";
        }
        appString = getString(R.string.app_string);
    }

    /**
     * Initialization
     */
    private void init() {
        defaultColor = getResources().getColor(android.R.color.black);
        twitterColor = getResources().getColor(R.color.share_status_red);

        ((TextView) findViewById(R.id.app_string)).setText(appString);

        messageLayout = (LinearLayout) findViewById(R.id.lpost);
        message = (EditText) findViewById(R.id.message);
        // The URL from the event's description is preferred over its link. The callback fills the
        // message with share text built from whatever URL it gets, whether shortened or not.
        UrlShortener.instance().tryShorten(this, event.hasUrl() ? event.getUrlFromDescription() : event.getLink(), new UrlShortener.OnUrlListener() {

            @Override
            public void onUrl(boolean isShortened, String url) {
                message.setText(ShareUtils.createEventShareMessageTwitter(TwitterActivity.this, event, url));
            }

        });
        // The watcher recomputes the count on every edit, and that needs status and btnShare.
        // Those are assigned below, and the call at the end of init sets the count for whatever
        // text is present by then.
        message.addTextChangedListener(textWatcher);

        status = (TextView) findViewById(R.id.status);

        btnShare = (Button) findViewById(R.id.btnSend);
        btnShare.setOnClickListener(this);

        updateTextStatus();
    }

    /**
     * Initialize ListView with Adapter.
     */
    private void initListView() {
        tweetsList = (PullToRefreshListView) findViewById(R.id.tweets_list);
        tweetsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Refreshes pass false, so the action bar spinner stays off; onPostExecute ends
                // the pull with onRefreshComplete.
                new TweetsLoader(false).execute();
                FlurryAgent.logEvent("refresh events");
            }

        });
        tweetsAdapter = new TweetsAdapter(this, tweets);
        tweetsList.setAdapter(tweetsAdapter);
        tweetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // The position is shifted down by one before indexing tweets, so list position 1
                // reads tweets[0]. The tweet becomes an RT line, and the compose panel opens with
                // it.
                message.setText("RT @" + tweets.get(position - 1).getFrom_user() + " " + tweets.get(position - 1).getText());
                updateTextStatus();
                messageLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Updates the remaining text status.
     */
    private void updateTextStatus() {

        // The count reserves one space plus the app string that the post appends. With a
        // 110-character message and a 24-character app string it is 135, shown as "+5" with
        // sending enabled. At 120 characters it is 145, shown as "-5" in red with sending
        // disabled. Exactly 140 still shows "+0" and allows sending.
        length = message.getText().toString().length() + 1 + appString.length();
        if (length > 140) {
            status.setText("-" + (length - 140));
            status.setTextColor(twitterColor);
            btnShare.setEnabled(false);
        } else {
            status.setText("+" + (140 - length));
            status.setTextColor(defaultColor);
            btnShare.setEnabled(true);
        }
    }

    /**
     * Setup the action bar the current activity
     */
    private void setupActionBar() {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bkg));
        getSupportActionBar().setLogo(R.drawable.transparent_img);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setCustomView(R.layout.custom_view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(hashTag);
    }

    /**
     * This task load tweets from Twitter service.
     */
    private class TweetsLoader extends AsyncTask {

        /**
         * True only for the first load from onCreate; it decides whether onPreExecute and
         * onPostExecute show the action bar spinner.
         */
        private boolean progress;

        public TweetsLoader(boolean progress) {
            this.progress = progress;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The list is fetched on the background thread. The field and the adapter only get it
            // in onPostExecute, on the UI thread, so a tap meanwhile still finds the shown list.
            return client.fetchTweets(TwitterActivity.this, hashTag);
        }

        @Override
        protected void onPreExecute() {

            if (progress) {
                setSupportProgressBarIndeterminateVisibility(true);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (progress) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
            // The field is replaced rather than filled, and the adapter gets the same list, so the
            // item click handler indexes exactly what the adapter shows.
            tweets = (List<Tweet>) result;
            tweetsAdapter.setItems(tweets);
            tweetsAdapter.notifyDataSetChanged();
            if (tweets.size() > 0) {
                Toast.makeText(TwitterActivity.this, "Tap on tweet to retweet", Toast.LENGTH_SHORT).show();
            }

            // With no tweets, the compose panel opens so the user can post the first one.
            if (tweets.size() == 0) {
                Toast.makeText(TwitterActivity.this, "Be the first to tweet about the " + hashTag, Toast.LENGTH_SHORT).show();
                messageLayout.setVisibility(View.VISIBLE);
            }
            // Called after every load, including the first one, which no pull started.
            tweetsList.onRefreshComplete();
        }
    }

    /**
     * Built by the field initializer when the object is constructed, so it already exists when
     * init attaches it during onCreate. Only onTextChanged acts, recomputing the count after each
     * edit.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateTextStatus();
        }

        public void afterTextChanged(Editable s) {
        }
    };

}
