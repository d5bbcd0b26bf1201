package cz.dorvezo.libsoftphone.event;

/** A conversation with one party, keyed by the party's address. */
public class EventStream {
    public final String key;

    private EventStream(String key) {
        this.key = key;
    }

    /** @return the party's conversation (every party has one, so {@code create} changes nothing) */
    public static EventStream getSingle(StreamParty party, boolean create) {
        // Returns a new object on each call. Streams of one address share a key, not an identity.
        return new EventStream(party.getCurrentTransportUri());
    }

    /** The app keeps no per-conversation settings ("notify", "vibrate", "notification"): each is unset (null). */
    public String getAttribute(String name) {
        return null;
    }
}
