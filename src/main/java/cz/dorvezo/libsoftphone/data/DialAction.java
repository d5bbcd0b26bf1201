/*
 * Lists how a number is called and lets that choice travel in a Parcel.
 */
package cz.dorvezo.libsoftphone.data;

import android.os.Parcel;
import android.os.Parcelable;

/** How a number is to be called. */
public enum DialAction implements Parcelable {
    VOICE_CALL, VIDEO_CALL;

    public static final Creator<DialAction> CREATOR = new Creator<DialAction>() {
        @Override
        public DialAction createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public DialAction[] newArray(int size) {
            return new DialAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as the ordinal and read back by indexing values(), so reordering the constants
        // changes what parcels decode to, and an int outside the range throws
        // ArrayIndexOutOfBoundsException.
        dest.writeInt(ordinal());
    }
}
