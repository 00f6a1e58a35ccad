/*
 * Keys of a ShareMessageBundle: DEFAULT feeds the chooser, each other key one app.
 */
package com.evvoto.sns.util;

public enum ShareMessageType {
    DEFAULT, EMAIL, TWITTER, FACEBOOK
}
