/*
 * Maps each ShareMessageType to at most one message; SNServices.share reads the DEFAULT, TWITTER,
 * FACEBOOK and EMAIL entries.
 */
package com.evvoto.sns.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * One message per network; a later message for the same network replaces the earlier one.
 */
public class ShareMessageBundle {
    /**
     * The EnumMap has one slot per type, so getMessage returns null for any type never added.
     */
    private final Map<ShareMessageType, ShareMessage> messages = new EnumMap<ShareMessageType, ShareMessage>(ShareMessageType.class);

    public void addMessage(ShareMessageType type, ShareMessage message) {
        messages.put(type, message);
    }

    public ShareMessage getMessage(ShareMessageType type) {
        return messages.get(type);
    }
}
