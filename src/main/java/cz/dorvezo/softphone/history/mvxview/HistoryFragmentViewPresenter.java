/*
 * Holds the grouped call history and turns selections into deletions in the library's event store.
 * loadStreams refills the model in place and then notifies the listener. Positions passed in are
 * model indexes: deletion maps them to groups, the groups to the calls still present, and the
 * calls to event ids.
 */
package cz.dorvezo.softphone.history.mvxview;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.history.HistoryGroup;
import cz.dorvezo.softphone.history.HistoryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Keeps the call history as groups (the model) and deletes calls; positions index the model. */
public class HistoryFragmentViewPresenter {

    public interface Listener {
        /** The model was loaded again. */
        void onHistoryLoaded();
    }

    private final List<HistoryGroup> mModel = new ArrayList<>();
    private Listener mListener;

    public HistoryFragmentViewPresenter(Listener listener) {
        mListener = listener;
    }

    public void registerListener(Listener listener) {
        mListener = listener;
    }

    public List<HistoryGroup> getModel() {
        return mModel;
    }

    public void loadStreams() {
        // Clearing and refilling keeps the same list object that getModel returned, so anyone
        // holding it sees the new groups.
        mModel.clear();
        mModel.addAll(HistoryGroup.group(Instance.Events.getCallHistory()));
        mListener.onHistoryLoaded();
    }

    public void reloadAllEvents() {
        loadStreams();
    }

    /** Marks the calls up to the first visible group's newest call as seen. */
    public void setStreamLastSeenTimestamp(HistoryGroup adapterItem, int firstVisiblePosition, int visibleCount) {
        // The stored timestamp only moves forward: a null group, or one not newer than the stored
        // value, leaves it unchanged.
        if (adapterItem != null && adapterItem.lastTime > Instance.Events.getLastSeenTimestamp()) {
            Instance.Events.setLastSeenTimestamp(adapterItem.lastTime);
        }
    }

    public HistoryGroup getHistoryGroup(int position) {
        return mModel.get(position);
    }

    public List<HistoryGroup> getSelectedGroups(Collection<Integer> positions) {
        // List.get throws for an index past the model, so the positions must come from the current
        // model.
        return positions.stream().map(mModel::get).collect(Collectors.toList());
    }

    public void deleteSelectedItems(Collection<Integer> positions) {
        remove(HistoryUtil.getCallEvents(getSelectedGroups(positions)));
    }

    public void deleteUnprotectedSelectedItems(Collection<Integer> positions) {
        // Protected recordings are filtered out before the ids are collected, so those calls
        // remain while the rest of each selected group is removed.
        remove(HistoryUtil.getCallEvents(getSelectedGroups(positions)).stream()
                .filter(call -> !call.isRecordingProtected()).collect(Collectors.toList()));
    }

    public void deleteAllItems() {
        Instance.Events.removeAll(false);
    }

    public void deleteAllUnprotectedItems() {
        Instance.Events.removeAll(true);
    }

    private static void remove(List<CallEvent> calls) {
        Instance.Events.remove(calls.stream().mapToLong(CallEvent::getEventId).toArray());
    }
}
