/*
 * Wraps a ListView over a HistoryAdapter, plus a filter label that moves the direction filter on
 * each tap. Clicks and long clicks pass on the row id, which is the model index rather than the
 * list position. registerListener must be called before the first click, since both handlers call
 * mListener directly.
 */
package cz.dorvezo.softphone.history.mvxview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.history.HistoryGroup;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** A list of the history groups; the action bar's history filter cycles all / incoming / outgoing. */
public class HistoryFragmentViewMvxImpl implements HistoryFragmentViewMvx {
    /**
     * The two arrays run in parallel: mFilter picks both the adapter direction and its label, so
     * they must keep the same length and order.
     */
    private static final int[] DIRECTIONS = {0, CallEvent.INCOMING, CallEvent.OUTGOING};
    private static final int[] DIRECTION_LABELS = {R.string.history_filter_all, R.string.history_filter_incoming, R.string.history_filter_outgoing};

    private final ListView mList;
    private final HistoryAdapter mAdapter;
    private final TextView mHistoryFilter;
    private Listener mListener;
    private int mFilter;

    public HistoryFragmentViewMvxImpl(LayoutInflater inflater, ViewGroup container, TextView historyFilter, List<HistoryGroup> model) {
        mList = new ListView(inflater.getContext());
        mAdapter = new HistoryAdapter(model);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener((parent, view, position, id) -> mListener.onItemClicked((int) id));
        mList.setOnItemLongClickListener((parent, view, position, id) -> {
            mListener.onItemLongClicked((int) id);
            return true;
        });
        mHistoryFilter = historyFilter;
        // Each tap advances modulo 3: all, then incoming, then outgoing, then back to all.
        mHistoryFilter.setOnClickListener(v -> setFilter((mFilter + 1) % DIRECTIONS.length));
        // Sets the "all" label and filter; setDirection also runs refresh, which fills the rows.
        setFilter(0);
    }

    private void setFilter(int filter) {
        mFilter = filter;
        mHistoryFilter.setText(DIRECTION_LABELS[filter]);
        mAdapter.setDirection(DIRECTIONS[filter]);
    }

    @Override
    public void registerListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public View getRootView() {
        return mList;
    }

    @Override
    public int getFirstVisibleItem() {
        return mList.getFirstVisiblePosition();
    }

    @Override
    public HistoryGroup getAdapterItem(int position) {
        // Returns null for a position past the shown rows, including any position in an empty
        // list.
        return position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
    }

    @Override
    public int getVisibleItemCount() {
        return mList.getChildCount();
    }

    @Override
    public Set<Integer> getSelectedEventPositions() {
        // A copy, so later selection changes such as the clear in exitEditMode do not alter a set
        // that a delete is still using.
        return new TreeSet<>(mAdapter.getSelectedEvents());
    }

    @Override
    public HistoryAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void refresh() {
        mAdapter.refresh();
    }

    @Override
    public void setFilterText(String text) {
        mAdapter.setFilterText(text);
    }
}
