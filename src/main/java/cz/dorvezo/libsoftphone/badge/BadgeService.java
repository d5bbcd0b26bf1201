package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Unread counts shown as badges, one per channel. */
public class BadgeService implements SDKServices.Service {
    public enum Channel {
        Calls, Messages, Browser
    }

    /**
     * EnumMap is not thread-safe, so every access goes through the synchronized methods.
     */
    private final Map<Channel, Integer> mCounts = new EnumMap<>(Channel.class);
    private final Set<Runnable> mListeners = new CopyOnWriteArraySet<>();

    public synchronized void setCountUnread(Channel channel, int count) {
        // put returns the previous count, or null the first time, so listeners run only on a
        // change. Setting 0 on a new channel still notifies, because null differs from 0.
        if (!Integer.valueOf(count).equals(mCounts.put(channel, count)))
            mListeners.forEach(Runnable::run);
    }

    public synchronized int getBadgeCount(Channel channel) {
        // A channel never set reads as 0.
        return mCounts.getOrDefault(channel, 0);
    }

    /** @param listener told each time a count changes @return removes it */
    public Disposable addListener(Runnable listener) {
        mListeners.add(listener);
        return Disposable.fromRunnable(() -> mListeners.remove(listener));
    }
}
