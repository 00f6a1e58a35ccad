/*
 * List adapter over Tweet objects, each row showing the author's name after "@" and the tweet
 * text. setItems only swaps the list; the caller must then call notifyDataSetChanged for the list
 * view to redraw.
 */
package com.evlevik.localguide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlevik.localguide.R;
import com.evlevik.localguide.model.twitter.Tweet;

import java.util.List;

/**
 * One row per tweet: the author's name and the text.
 */
public class TweetsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Tweet> items;

    public TweetsAdapter(Context ctx, List<Tweet> tweets) {
        inflater = LayoutInflater.from(ctx);
        items = tweets;
    }

    public void setItems(List<Tweet> tweets) {
        items = tweets;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Tweet getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Tweets have no ids of their own, so the id is the row position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused; only a missing row is inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.twiter_item, null);
        }
        // An author "guide", for example, is shown as "@guide".
        Tweet tweet = getItem(i);
        ((TextView) view.findViewById(R.id.name)).setText("@" + tweet.getFrom_user());
        ((TextView) view.findViewById(R.id.text)).setText(tweet.getText());
        return view;
    }
}
