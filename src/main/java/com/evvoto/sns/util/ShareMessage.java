/*
 * Holds one network's text and link; SNServices.share sends a non-empty link after the text,
 * joined by a space.
 */
package com.evvoto.sns.util;

/**
 * The text shared to one network, with an optional link that the network shows beside it.
 */
public class ShareMessage {
    private String message;
    private String link;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
