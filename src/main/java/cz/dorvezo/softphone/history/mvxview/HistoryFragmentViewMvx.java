package cz.dorvezo.softphone.history.mvxview;

import android.view.View;

import cz.dorvezo.softphone.history.HistoryGroup;

import java.util.Set;

/** The call history list; positions are indexes into the presenter's model. */
public interface HistoryFragmentViewMvx {

    interface Listener {
        /**
         * Each position is a model index (the adapter's item id), not a row of the list.
         */
        void onItemClicked(int position);

        void onItemLongClicked(int position);

        void onInfoClicked(int position);
    }

    void registerListener(Listener listener);

    View getRootView();

    /** @return list position of the first visible row */
    int getFirstVisibleItem();

    /** @return the group at the list position, null when there is none */
    HistoryGroup getAdapterItem(int position);

    int getVisibleItemCount();

    /**
     * Model indexes of the selected groups.
     */
    Set<Integer> getSelectedEventPositions();

    HistoryAdapter getAdapter();

    /** Shows the model as it is now. */
    void refresh();

    /** Shows only the groups whose name or URI contains the text. */
    void setFilterText(String text);
}
