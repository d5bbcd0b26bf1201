/*
 * Value type for a cloud sign-in, parsed from link or NFC text and passed between components as a
 * Parcelable. The constructor rejects empty parts, and parse() turns that rejection into null, so
 * every instance holds three non-empty strings. Equality compares the cloud id case-insensitively
 * and the username and password exactly; hashCode lowercases the id to match.
 */
package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * A cloud sign-in: cloud id (provider code), username and password. Link/text form:
 * {@code [<scheme>://]<username>:<password>@<cloudId>}, each part percent-encoded.
 */
public class CloudAccount implements Parcelable {

    private final String mProviderCode;
    private final String mUsername;
    private final String mPassword;

    /** @throws IllegalArgumentException when a value is missing */
    public CloudAccount(String providerCode, String username, String password) {
        if (TextUtils.isEmpty(providerCode) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("A cloud account needs a cloud id, username and password");
        }
        mProviderCode = providerCode;
        mUsername = username;
        mPassword = password;
    }

    /** @return the account the text holds, or null when it is not one */
    public static CloudAccount parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        int at = s.lastIndexOf('@');
        int colon = s.indexOf(':');
        // The first colon ends the username and the last '@' starts the cloud id, so the password
        // may hold raw '@' and ':', e.g. "bob:p@ss:1@acme" gives username "bob", password "p@ss:1"
        // and cloud id "acme"; no colon, or no '@' after it, gives null.
        if (colon < 0 || at < colon) {
            return null;
        }
        // A single trailing slash is dropped, as link text may end with one.
        String cloudId = s.substring(at + 1).replaceFirst("/$", "");
        try {
            return new CloudAccount(Uri.decode(cloudId), Uri.decode(s.substring(0, colon)), Uri.decode(s.substring(colon + 1, at)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getFullCloudId() {
        return mProviderCode;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /** @return {@code username@cloudId}, without the password (for logs) */
    public String getAuthority() {
        return mUsername + "@" + mProviderCode;
    }

    /** Same cloud id (any case), username and password. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CloudAccount)) {
            return false;
        }
        CloudAccount other = (CloudAccount) o;
        return mProviderCode.equalsIgnoreCase(other.mProviderCode) && mUsername.equals(other.mUsername) && mPassword.equals(other.mPassword);
    }

    @Override
    public int hashCode() {
        // Locale.ROOT lowercasing makes ids differing only in case, e.g. "ACME" and "acme", hash
        // alike, as equals requires, whatever the device locale.
        return Objects.hash(mProviderCode.toLowerCase(Locale.ROOT), mUsername, mPassword);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order provider code, username, password must match the reads in createFromParcel.
        dest.writeString(mProviderCode);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
    }

    public static final Creator<CloudAccount> CREATOR = new Creator<CloudAccount>() {
        @Override
        public CloudAccount createFromParcel(Parcel source) {
            // Reading goes through the constructor, so a parcel with a null or empty part throws
            // IllegalArgumentException.
            return new CloudAccount(source.readString(), source.readString(), source.readString());
        }

        @Override
        public CloudAccount[] newArray(int size) {
            return new CloudAccount[size];
        }
    };
}
