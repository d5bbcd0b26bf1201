/*
 * Static helpers for the call history: a factory for the history tab, a lookup that maps history
 * groups back to the live call events, and checks for protected recordings.
 */
package cz.dorvezo.softphone.history;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Call history helpers. */
public final class HistoryUtil {

    private HistoryUtil() {
    }

    public static HomeFragment getHistoryFragment() {
        return new HistoryFragment();
    }

    /** @return the calls of the groups that are still in the history, newest first */
    public static List<CallEvent> getCallEvents(Collection<HistoryGroup> groups) {
        // A set makes each lookup in the history filter quick, and ids repeated across groups
        // collapse. The result follows the order of getCallHistory rather than the order of the
        // groups, and an id no longer in the history yields nothing.
        Set<Long> ids = new HashSet<>();
        for (HistoryGroup group : groups) {
            for (long id : group.eventIds) {
                ids.add(id);
            }
        }
        return Instance.Events.getCallHistory().stream().filter(c -> ids.contains(c.getEventId())).collect(Collectors.toList());
    }

    public static boolean hasRecordingProtected(List<CallEvent> events) {
        return events.stream().anyMatch(CallEvent::isRecordingProtected);
    }

    public static boolean hasRecordingProtectedInHistory() {
        return hasRecordingProtected(Instance.Events.getCallHistory());
    }
}
