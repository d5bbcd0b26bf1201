package cz.dorvezo.libsoftphone.event;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/** A party of a conversation or call: its address and, once {@link #match}ed, the contact it is. */
public class StreamParty {
    /** The matched contact, null when none matched. */
    public ContactId contactId;
    /** Quick dial records are not matched, so null. */
    public String quickDialRecordId;
    public String displayName;
    private final String mAddress;

    public StreamParty(String address) {
        mAddress = address;
    }

    public String getCurrentTransportUri() {
        return mAddress;
    }

    /** Looks the address's user part up in the address book (the one source) when READ_CONTACTS is granted. */
    public void match(ContactSource source) {
        Context context = AndroidUtil.getApplicationContext();
        // Without the permission, contactId and displayName stay as they were.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        // Strips the scheme and everything from the first '@' or ';' onward, e.g.
        // "sip:1234@host;user=phone" becomes "1234".
        String number = mAddress.replaceFirst("^(sips?|tel):", "").replaceFirst("[@;].*$", "");
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // query may return a null cursor; try-with-resources skips close for a null resource.
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first row is used. When nothing matches, the fields stay unchanged.
            if (c != null && c.moveToFirst()) {
                contactId = new ContactId(ContactSource.ADDRESS_BOOK, c.getLong(0));
                displayName = c.getString(1);
            }
        }
    }

    public static class ContactId {
        public final ContactSource source;
        public final long id;

        public ContactId(ContactSource source, long id) {
            this.source = source;
            this.id = id;
        }
    }
}
