package cz.dorvezo.contact;

import cz.dorvezo.libsoftphone.contacts.ContactSource;

/** Helps the contacts tab's source filter. */
public final class ContactFilterHelper {

    private ContactFilterHelper() {
    }

    /** @return whether there is more than one contact source to choose from */
    public static boolean isMultipleContactSources() {
        // Counts the enum's constants, not the sources that actually hold contacts.
        return ContactSource.values().length > 1;
    }
}
