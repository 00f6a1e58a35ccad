/*
 * Holds one tweet: the author's user name as the service spells it, and the text, both set once in
 * the constructor and never changed.
 */
package com.evlevik.localguide.model.twitter;

/**
 * One search result of the tweet search service.
 */
public class Tweet {
    private String from_user;
    private String text;

    public Tweet(String from_user, String text) {
        this.from_user = from_user;
        this.text = text;
    }

    public String getFrom_user() {
        return from_user;
    }

    public String getText() {
        return text;
    }
}
