package cz.dorvezo.libsoftphone.contacts;

/** Where a matched contact comes from. */
public enum ContactSource {
    /**
     * The only source. StreamParty.match always records this one.
     */
    ADDRESS_BOOK
}
