/*
 * Parcelable holder of a number or SIP address to dial. parse() normalises link text, while the
 * constructor and the parcel creator keep the string as given, null included.
 */
package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** A number (or SIP address) to call. */
public class TelecomNumber implements Parcelable {

    private final String mNumber;

    public TelecomNumber(String number) {
        mNumber = number;
    }

    /** Reads {@code tel:…}, {@code sip:…} (percent-encoded) or a plain number; null when empty. */
    public static TelecomNumber parse(String text) {
        if (text == null) {
            return null;
        }
        // Drops a tel: or sip: prefix in any case, percent-decodes, then trims again, e.g. "
        // TEL:%2B420%20123 " gives "+420 123"; "tel:" alone leaves an empty string and so null.
        String number = Uri.decode(text.trim().replaceFirst("(?i)^(tel|sip):", "")).trim();
        return number.isEmpty() ? null : new TelecomNumber(number);
    }

    public String getNumber() {
        return mNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNumber);
    }

    public static final Creator<TelecomNumber> CREATOR = new Creator<TelecomNumber>() {
        @Override
        public TelecomNumber createFromParcel(Parcel source) {
            return new TelecomNumber(source.readString());
        }

        @Override
        public TelecomNumber[] newArray(int size) {
            return new TelecomNumber[size];
        }
    };
}
