package cz.dorvezo.softphone.history;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The calls of the call history with one remote party. */
public class HistoryGroup implements Parcelable {
    public final String remoteUri;
    public final String displayName;
    /** Ids of the calls, newest first. */
    public final long[] eventIds;
    /** Start of the newest call (ms). */
    public final long lastTime;
    /** How many of the calls were incoming. */
    public final int incoming;

    private HistoryGroup(String remoteUri, String displayName, long[] eventIds, long lastTime, int incoming) {
        this.remoteUri = remoteUri;
        this.displayName = displayName;
        this.eventIds = eventIds;
        this.lastTime = lastTime;
        this.incoming = incoming;
    }

    /** Groups calls (newest first) by remote party, the group with the newest call first. */
    public static List<HistoryGroup> group(List<CallEvent> history) {
        // LinkedHashMap keeps parties in order of first appearance. With newest-first input, the
        // group with the newest call comes first and each list stays newest first.
        Map<String, List<CallEvent>> byParty = new LinkedHashMap<>();
        for (CallEvent call : history) {
            // Calls are grouped by exact remote URI.
            byParty.computeIfAbsent(call.getRemoteUri(), uri -> new ArrayList<>()).add(call);
        }
        List<HistoryGroup> groups = new ArrayList<>();
        for (List<CallEvent> calls : byParty.values()) {
            // A list is never empty here. Index 0 is the party's newest call, whose name and start
            // time stand for the group.
            CallEvent newest = calls.get(0);
            groups.add(new HistoryGroup(newest.getRemoteUri(), newest.getDisplayName(),
                    calls.stream().mapToLong(CallEvent::getEventId).toArray(), newest.getStartTime(),
                    (int) calls.stream().filter(c -> c.getDirection() == CallEvent.INCOMING).count()));
        }
        return groups;
    }

    /** @return the display name, or the remote URI when there is none */
    public String getTitle() {
        return TextUtils.isEmpty(displayName) ? remoteUri : displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the constructor arguments read in createFromParcel.
        dest.writeString(remoteUri);
        dest.writeString(displayName);
        dest.writeLongArray(eventIds);
        dest.writeLong(lastTime);
        dest.writeInt(incoming);
    }

    public static final Creator<HistoryGroup> CREATOR = new Creator<HistoryGroup>() {
        @Override
        public HistoryGroup createFromParcel(Parcel in) {
            return new HistoryGroup(in.readString(), in.readString(), in.createLongArray(), in.readLong(), in.readInt());
        }

        @Override
        public HistoryGroup[] newArray(int size) {
            return new HistoryGroup[size];
        }
    };
}
