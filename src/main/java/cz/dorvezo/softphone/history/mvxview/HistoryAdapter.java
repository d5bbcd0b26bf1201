/*
 * Filters a list of history groups into rows for a ListView. refresh rebuilds mShown, the model
 * indexes that pass both the direction filter and the text filter, and trims the selection to
 * them. Each row's id is its model index, so click handlers and the selection work in model
 * indexes, while getView maps list positions through mShown.
 */
package cz.dorvezo.softphone.history.mvxview;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.history.HistoryGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Rows of the history groups that pass the filters; an item's id is its index in the model. */
public class HistoryAdapter extends BaseAdapter {
    private final List<HistoryGroup> mModel;
    private final List<Integer> mShown = new ArrayList<>();
    /**
     * A TreeSet keeps the selected indexes sorted. It is returned by getSelectedEvents and changed
     * in place by the fragment.
     */
    private final Set<Integer> mSelected = new TreeSet<>();
    private String mFilterText = "";
    /** 0 for all calls, else {@link CallEvent#INCOMING} or {@link CallEvent#OUTGOING}. */
    private int mDirection;

    public HistoryAdapter(List<HistoryGroup> model) {
        mModel = model;
    }

    /** @return model indexes of the selected groups */
    public Set<Integer> getSelectedEvents() {
        return mSelected;
    }

    void setFilterText(String text) {
        // Lower-cased once here, so refresh only lower-cases the titles. An empty text matches
        // every group because contains("") is true.
        mFilterText = text.toLowerCase(Locale.ROOT);
        refresh();
    }

    void setDirection(int direction) {
        mDirection = direction;
        refresh();
    }

    void refresh() {
        mShown.clear();
        for (int i = 0; i < mModel.size(); i++) {
            HistoryGroup group = mModel.get(i);
            // The incoming filter needs at least one incoming call, and the outgoing filter needs
            // fewer incoming calls than calls. For example, 3 calls with 1 incoming pass both
            // filters, while 2 calls that are both incoming pass only the incoming one.
            boolean direction = mDirection == 0 || (mDirection == CallEvent.INCOMING ? group.incoming > 0 : group.incoming < group.eventIds.length);
            boolean text = group.getTitle().toLowerCase(Locale.ROOT).contains(mFilterText)
                    || group.remoteUri.toLowerCase(Locale.ROOT).contains(mFilterText);
            if (direction && text) {
                mShown.add(i);
            }
        }
        // Groups hidden by the filters leave the selection, so a delete acts only on rows that are
        // shown.
        mSelected.retainAll(mShown);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public HistoryGroup getItem(int position) {
        return mModel.get(mShown.get(position));
    }

    @Override
    public long getItemId(int position) {
        return mShown.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        HistoryGroup group = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(context.getString(R.string.history_group_title, group.getTitle(), group.eventIds.length));
        ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.formatDateTime(context, group.lastTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // Compares model indexes rather than list positions, because the selection holds model
        // indexes.
        view.setActivated(mSelected.contains(mShown.get(position)));
        return view;
    }
}
