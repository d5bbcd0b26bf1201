package cz.dorvezo.libsoftphone.internal;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;

/** Address book helpers. */
public final class ContactsUtil {
    private ContactsUtil() {
    }

    /** @return the lookup URI of the address book contact, null when it does not exist */
    public static String getLookupUri(long contactId) {
        // Queries the contacts provider, so the caller needs READ_CONTACTS. getLookupUri returns
        // null for an id the provider does not know.
        Uri uri = ContactsContract.Contacts.getLookupUri(AndroidUtil.getApplicationContext().getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        return uri != null ? uri.toString() : null;
    }
}
