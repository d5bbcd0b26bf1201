package cz.dorvezo.libsoftphone.event;

/** The other party of an event as the network named it. */
public class RemoteUser {
    private final String mTransportUri;
    private final String mDisplayName;

    public RemoteUser(String transportUri, String displayName) {
        mTransportUri = transportUri;
        mDisplayName = displayName;
    }

    public String getTransportUri() {
        return mTransportUri;
    }

    /** @return the name the network gave, null when none */
    public String getDisplayName() {
        return mDisplayName;
    }

    /** @return the party matched against the contacts; without a match it keeps the network's name */
    public StreamParty toStreamParty() {
        StreamParty party = new StreamParty(mTransportUri);
        // Runs an address book query on each call.
        party.match(null);
        // The contact's name wins. The network name fills in only when nothing matched or
        // READ_CONTACTS is not granted.
        if (party.displayName == null)
            party.displayName = mDisplayName;
        return party;
    }
}
