package cz.dorvezo.libsoftphone.event;

import java.util.HashMap;
import java.util.Map;

/**
 * A conversation with one party, keyed by the party's address, with per-conversation attributes
 * ("notify", "vibrate", "notification").
 */
public class EventStream {
    private static final Map<String, EventStream> sStreams = new HashMap<>();

    public final String key;
    private final Map<String, String> mAttributes = new HashMap<>();

    private EventStream(String key) {
        this.key = key;
    }

    /**
     * @return the party's conversation; null when it has none and create is false
     */
    public static synchronized EventStream getSingle(StreamParty party, boolean create) {
        String key = party.getCurrentTransportUri();
        EventStream stream = sStreams.get(key);
        if (stream == null && create) {
            stream = new EventStream(key);
            sStreams.put(key, stream);
        }
        return stream;
    }

    /**
     * @return the attribute's value, null when not set
     */
    public synchronized String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public synchronized void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }
}
