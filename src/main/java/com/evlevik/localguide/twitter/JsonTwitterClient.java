/*
 * Fetches tweets for a search query: downloads the service's JSON answer for the URL-encoded
 * query, reads the results array and builds a Tweet from each entry's from_user and text. It
 * implements TwitterClient and blocks on the network, which Android does not allow on the main
 * thread.
 */
package com.evlevik.localguide.twitter;

import android.content.Context;
import android.util.Log;

import com.evlevik.localguide.model.twitter.Tweet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the tweet search service's JSON answer: {"results": [{"from_user": ..., "text": ...}]}.
 */
public class JsonTwitterClient implements TwitterClient {
    private static final String TAG = JsonTwitterClient.class.getSimpleName();

    /**
     * A network or JSON error is logged and gives an empty list.
     */
    @Override
    public List<Tweet> fetchTweets(Context ctx, String query) {
        List<Tweet> tweets = new ArrayList<Tweet>();
        try {
            // The query is appended to the search address; a system property points it at another server.
            String searchUrl = System.getProperty("localguide.tweets.url", "https://search.twitter.com/search.json?q=");
            // URLEncoder turns spaces into "+", e.g. "jazz night" becomes "jazz+night".
            InputStream in = new URL(searchUrl + URLEncoder.encode(query, "UTF-8")).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // An answer without a results array throws and ends in the catch.
            JSONArray results = new JSONObject(out.toString("UTF-8")).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                // An entry missing either field throws, and the whole fetch is discarded, not just
                // that entry.
                tweets.add(new Tweet(result.getString("from_user"), result.getString("text")));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Drops entries added before the failure, so callers get every entry or none.
            tweets.clear();
        }
        return tweets;
    }
}
