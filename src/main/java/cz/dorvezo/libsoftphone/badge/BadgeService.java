package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.EnumMap;
import java.util.Map;

/** Unread counts shown as badges, one per channel. */
public class BadgeService implements SDKServices.Service {
    public enum Channel {
        Calls, Messages, Browser
    }

    private final Map<Channel, Integer> mCounts = new EnumMap<>(Channel.class);

    public synchronized void setCountUnread(Channel channel, int count) {
        mCounts.put(channel, count);
    }

    public synchronized int getBadgeCount(Channel channel) {
        return mCounts.getOrDefault(channel, 0);
    }
}
