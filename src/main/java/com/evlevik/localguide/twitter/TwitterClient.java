/*
 * Fetches a list of Tweet objects matching a query string, given an Android Context.
 */
package com.evlevik.localguide.twitter;

import android.content.Context;

import com.evlevik.localguide.model.twitter.Tweet;

import java.util.List;

public interface TwitterClient {
	public List<Tweet> fetchTweets(Context ctx, String query);

}
