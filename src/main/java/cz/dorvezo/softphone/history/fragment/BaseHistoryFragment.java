/*
 * Drives the history tab. Subclasses load the model in onLoadStreams, and the presenter reports
 * back through onHistoryLoaded, which refreshes the view and rebuilds the options menu. Edit mode
 * is not a flag: it follows from a non-empty selection in the adapter, so every selection change
 * is followed by onHistoryLoaded to redraw the activated rows and show or hide the delete item.
 * baseView is null outside the view lifecycle, and several callbacks check it first.
 */
package cz.dorvezo.softphone.history.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.history.mvxview.HistoryAdapter;
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvx;
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewPresenter;
import cz.dorvezo.softphone.widget.SearchView;

/** The call history tab's loading, search and edit mode (long press selects, the menu deletes). */
public abstract class BaseHistoryFragment extends HomeFragment implements SearchView.SearchViewListener,
        HistoryFragmentViewMvx.Listener, HistoryFragmentViewPresenter.Listener, Listeners.OnEventsChanged {
    /**
     * Id of the delete menu item. The item is added only in edit mode and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_DELETE_SELECTED = 1;

    protected HistoryFragmentViewMvx baseView;
    protected HistoryFragmentViewPresenter baseViewPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onLoadStreams();
    }

    @Override
    public void onDestroyView() {
        // With the view cleared, onEventListChanged, onHistoryLoaded and isEditMode do nothing
        // until the view is created again, so late event callbacks leave the destroyed list alone.
        baseView = null;
        super.onDestroyView();
    }

    protected abstract void onLoadStreams();

    @Override
    public void onEventsChanged() {
        // Posted to the UI thread because the adapter and the menu are touched there. The
        // selection is cleared because it holds model indexes, which shift when groups are added
        // or removed.
        requireActivity().runOnUiThread(() -> onEventListChanged(true));
    }

    /** Loads the history again once the view exists, dropping the selection if asked (positions may change). */
    public void onEventListChanged(boolean clearSelection) {
        if (baseView == null) {
            return;
        }
        if (clearSelection) {
            getAdapter().getSelectedEvents().clear();
        }
        onLoadStreams();
    }

    /** Shows the model and the selection as they are now (the menu depends on the selection). */
    @Override
    public void onHistoryLoaded() {
        if (baseView != null) {
            baseView.refresh();
            requireActivity().invalidateOptionsMenu();
        }
    }

    public HistoryAdapter getAdapter() {
        return baseView.getAdapter();
    }

    private boolean isEditMode() {
        return baseView != null && !getAdapter().getSelectedEvents().isEmpty();
    }

    public void exitEditMode() {
        getAdapter().getSelectedEvents().clear();
        // Reused only to redraw: the refresh clears the activated rows, and invalidateOptionsMenu
        // drops the delete item now that the selection is empty.
        onHistoryLoaded();
    }

    /** Outside edit mode a tap shows the group; in edit mode it toggles the group's selection. */
    @Override
    public void onItemClicked(int position) {
        if (!isEditMode()) {
            onInfoClicked(position);
            return;
        }
        // Set.remove returns false when the index was not selected, so one call toggles it. With
        // {2,5} selected, tapping 5 gives {2} and tapping 3 gives {2,3}; removing the last index
        // leaves edit mode.
        if (!getAdapter().getSelectedEvents().remove(position)) {
            getAdapter().getSelectedEvents().add(position);
        }
        onHistoryLoaded();
    }

    @Override
    public void onItemLongClicked(int position) {
        // A long press always adds the index, so it enters edit mode, and a row that is already
        // selected stays selected.
        getAdapter().getSelectedEvents().add(position);
        onHistoryLoaded();
    }

    @Override
    public void onSearchTextChanged(String text) {
        if (baseView != null) {
            baseView.setFilterText(text);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isEditMode()) {
            exitEditMode();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (isEditMode()) {
            menu.add(Menu.NONE, MENU_DELETE_SELECTED, 0, R.string.history_delete_selected);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_DELETE_SELECTED) {
            createDeleteDialog().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** @return the dialog that confirms deleting the selected groups' calls */
    protected AlertDialog.Builder createDeleteDialog() {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.history_delete_selected_title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The delete runs on the current selection before exitEditMode clears it; in
                    // the reverse order nothing would be deleted.
                    deleteSelectedItems();
                    exitEditMode();
                })
                .setNegativeButton(android.R.string.cancel, null);
    }

    public void deleteSelectedItems() {
        // The positions are a copied set of model indexes, so clearing the selection afterwards
        // does not change what the presenter deletes.
        baseViewPresenter.deleteSelectedItems(baseView.getSelectedEventPositions());
    }
}
