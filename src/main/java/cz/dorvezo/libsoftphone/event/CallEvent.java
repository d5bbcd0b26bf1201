package cz.dorvezo.libsoftphone.event;

import java.util.HashMap;
import java.util.Map;

/** A call: its account, direction and remote party. The engine keeps its state. */
public class CallEvent extends Event {
    public static final int INCOMING = 1;
    public static final int OUTGOING = 2;

    /** Values attached by the application for the life of the call (e.g. "notifyUser"). */
    public final Map<String, Object> transients = new HashMap<>();
    /**
     * Guarded by this object's lock through the synchronized accessors.
     */
    private final Map<String, String> mAttributes = new HashMap<>();
    private final String mAccountName;
    private final int mDirection;

    public CallEvent(String accountId, String accountName, int direction, RemoteUser remote) {
        super(accountId, remote);
        mAccountName = accountName;
        mDirection = direction;
    }

    /** @return {@link #INCOMING} or {@link #OUTGOING} */
    public int getDirection() {
        return mDirection;
    }

    public String getAccountName() {
        return mAccountName;
    }

    /** @return a call attribute such as a SIP header ("Diversion"), null when absent */
    public synchronized String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public synchronized void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public RemoteUser getRemoteUser() {
        return mRemote;
    }

    public String getRemoteUri() {
        // Needs a non-null remote user; this and getDisplayName dereference it.
        return mRemote.getTransportUri();
    }

    public String getDisplayName() {
        return mRemote.getDisplayName();
    }

    /** @return true when the call's recording is protected from deletion (attribute "recordingProtected" = "1") */
    public boolean isRecordingProtected() {
        // Only the exact text "1" counts. An absent attribute or any other value means not
        // protected.
        return "1".equals(getAttribute("recordingProtected"));
    }

    public long getStartTime() {
        // This is when the object was created, not when the call was answered.
        return getTime();
    }

    public Timestamp getTimestamp() {
        // Builds a new Timestamp on each call.
        return new Timestamp(getTime());
    }

    public static class Timestamp {
        public final long value;

        public Timestamp(long value) {
            this.value = value;
        }
    }
}
