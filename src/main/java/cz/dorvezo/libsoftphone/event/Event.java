package cz.dorvezo.libsoftphone.event;

import java.util.concurrent.atomic.AtomicLong;

/** An entry of the engine's event store (a call or a message), with a process-unique id. */
public abstract class Event {
    private static final AtomicLong sNextId = new AtomicLong(1);

    /**
     * Ids start at 1 and are shared by all event types. AtomicLong keeps them unique across
     * threads, but they start over with each process.
     */
    private final long mEventId = sNextId.getAndIncrement();
    /**
     * Taken when the object is constructed.
     */
    private final long mTime = System.currentTimeMillis();
    private final String mAccountId;
    protected final RemoteUser mRemote;

    protected Event(String accountId, RemoteUser remote) {
        mAccountId = accountId;
        mRemote = remote;
    }

    public long getEventId() {
        return mEventId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    /** @return when the event happened, in ms since the epoch */
    public long getTime() {
        return mTime;
    }
}
