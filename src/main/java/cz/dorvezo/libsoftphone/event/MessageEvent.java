/*
 * Holds one text message with its attachments and read flag, and ties it to the conversation of
 * its remote party.
 */
package cz.dorvezo.libsoftphone.event;

/** A text message of a conversation (stream) with one remote party. */
public class MessageEvent extends Event {
    private final String mText;
    private final boolean mIncoming;
    private final EventAttachment[] mAttachments;
    private final EventStream mStream;
    /**
     * Volatile so a read flag set on one thread is seen by the others.
     */
    private volatile boolean mRead;

    public MessageEvent(String accountId, RemoteUser remote, String text, boolean incoming, EventAttachment... attachments) {
        super(accountId, remote);
        mText = text;
        mIncoming = incoming;
        // With no attachments passed the varargs array is empty, so getAttachmentCount returns 0;
        // the array is kept as given.
        mAttachments = attachments;
        // The stream is keyed by the remote party's transport URI, so messages from the same URI
        // share a stream key; remote must not be null here.
        mStream = EventStream.getSingle(new StreamParty(remote.getTransportUri()), true);
        // Outgoing messages start read, incoming ones unread until setRead is called.
        mRead = !incoming;
    }

    public EventStream getStream() {
        return mStream;
    }

    public String getStreamKey() {
        return mStream.key;
    }

    /** @param index party index; conversations have the one party 0 */
    public RemoteUser getRemoteUser(int index) {
        return mRemote;
    }

    public int getAttachmentCount() {
        return mAttachments.length;
    }

    public EventAttachment getAttachmentAt(int index) {
        return mAttachments[index];
    }

    public String getText() {
        return mText;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }
}
