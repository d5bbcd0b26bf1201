/*
 * Shows the call history list and ties an MVX view and its presenter together, with this fragment
 * registered as listener on both. onCreateView builds the presenter first because the view is
 * constructed from the presenter's model and the action bar's filter text view; both are then
 * handed to the base class as baseView and baseViewPresenter. A date-change broadcast receiver,
 * registered on the activity in onCreate and removed in onDestroy, asks for a list reload.
 * Deletion, whether of the selection or of the whole history, goes through confirmation dialogs
 * that add a delete-unprotected-only choice when protected recordings are involved.
 */
package cz.dorvezo.softphone.history.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.history.HistoryDetailActivity
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvxImpl
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewPresenter
import cz.dorvezo.util.ViewUtil

class HistoryFragment : BaseHistoryFragment(), HistoryFragmentViewMvx.Listener {
    private lateinit var historyFragmentViewMvx: HistoryFragmentViewMvx
    private lateinit var historyFragmentViewPresenter: HistoryFragmentViewPresenter

    // Reloads the list when the system date changes
    private val dateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onEventListChanged(false)
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Registered on the activity, so onDestroy must unregister it on that same activity or the
        // receiver leaks.
        requireActivity().registerReceiver(dateChangeReceiver, IntentFilter(Intent.ACTION_DATE_CHANGED))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must come before the view, whose constructor reads the presenter's model.
        historyFragmentViewPresenter = HistoryFragmentViewPresenter(this)
        historyFragmentViewPresenter.registerListener(this)

        historyFragmentViewMvx = HistoryFragmentViewMvxImpl(inflater, container, homeActionBarAdapter.historyFilterTextView, historyFragmentViewPresenter.model)
        // The base class works through these two fields, so they are set before the view is
        // returned.
        baseView = historyFragmentViewMvx
        baseViewPresenter = historyFragmentViewPresenter

        historyFragmentViewMvx.registerListener(this)
        return historyFragmentViewMvx.getRootView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Added in group MENU_GROUP_CLEAR with id MENU_CLEAR_HISTORY; onOptionsItemSelected
        // matches on the id alone.
        menu.add(MENU_GROUP_CLEAR, MENU_CLEAR_HISTORY, 0, getString(R.string.menu_clear_history))
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CLEAR_HISTORY -> {
                clearCallHistory()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy; requireActivity throws if the fragment has no
        // activity.
        requireActivity().unregisterReceiver(dateChangeReceiver)
        super.onDestroy()
    }

    override fun onLoadStreams() {
        historyFragmentViewPresenter.loadStreams()
    }

    override fun onDeselected() {
        super.onDeselected()
        setStreamLastSeenTimestamp()
    }

    fun setStreamLastSeenTimestamp() {
        // onDeselected can run before onCreateView, and touching an unset lateinit view would
        // throw.
        if (::historyFragmentViewMvx.isInitialized) {
            val firstVisiblePosition = historyFragmentViewMvx.getFirstVisibleItem()
            // Passes the item at the first visible position, that position and the number of
            // visible rows to the presenter.
            val adapterItem = historyFragmentViewMvx.getAdapterItem(firstVisiblePosition)
            historyFragmentViewPresenter.setStreamLastSeenTimestamp(adapterItem, firstVisiblePosition, historyFragmentViewMvx.getVisibleItemCount())
        }
    }

    override fun onInfoClicked(position: Int) {
        val historyGroup = historyFragmentViewPresenter.getHistoryGroup(position)
        val intent = Intent(activity, HistoryDetailActivity::class.java)
        val bundle = Bundle()
        // The group is nested in a Bundle stored under the same key, so the detail screen must
        // read the bundle extra first and then the parcelable inside it.
        bundle.putParcelable("history_group", historyGroup)
        intent.putExtra("history_group", bundle)
        startActivity(intent)
    }

    override fun createDeleteDialog(): AlertDialog.Builder {
        // Checks only the currently selected groups; if none of their call events has a protected
        // recording, the base dialog is returned unchanged.
        return if (HistoryUtil.hasRecordingProtected(HistoryUtil.getCallEvents(historyFragmentViewPresenter.getSelectedGroups(historyFragmentViewMvx.getSelectedEventPositions())))) {
            super.createDeleteDialog()
                .setTitle(R.string.delete_calls_title)
                .setMessage(R.string.delete_selected_items_with_recording_protected)
                .setPositiveButton(R.string.delete_anyway_option) { dialog: DialogInterface, _: Int ->
                    deleteSelectedItems()
                    // Selection is cleared before leaving edit mode so no stale positions remain
                    // selected afterwards.
                    adapter.selectedEvents.clear()
                    exitEditMode()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.delete_unprotected_option) { dialog: DialogInterface, _: Int ->
                    historyFragmentViewPresenter.deleteUnprotectedSelectedItems(historyFragmentViewMvx.getSelectedEventPositions())
                    adapter.selectedEvents.clear()
                    exitEditMode()
                    dialog.dismiss()
                }
                .setNeutralButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
        } else {
            super.createDeleteDialog()
        }
    }

    fun clearCallHistory() {
        val builder = AlertDialog.Builder(requireContext())
        // Unlike createDeleteDialog, this checks the whole history rather than a selection.
        if (HistoryUtil.hasRecordingProtectedInHistory()) {
            builder.setTitle(R.string.delete_calls_title)
            builder.setMessage(R.string.delete_selected_items_with_recording_protected)
            builder.setPositiveButton(R.string.delete_anyway_option) { dialog: DialogInterface, _: Int ->
                historyFragmentViewPresenter.deleteAllItems()
                exitEditMode()
                dialog.dismiss()
                // Reloads after deleting so the list reflects what was actually removed.
                historyFragmentViewPresenter.reloadAllEvents()
            }
            builder.setNegativeButton(R.string.delete_unprotected_option) { dialog: DialogInterface, _: Int ->
                historyFragmentViewPresenter.deleteAllUnprotectedItems()
                exitEditMode()
                dialog.dismiss()
                // With only unprotected events removed, the reload leaves the protected entries
                // visible.
                historyFragmentViewPresenter.reloadAllEvents()
            }
            builder.setNeutralButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        } else {
            // No protected recordings, so a plain OK/cancel confirmation is enough.
            builder.setTitle(R.string.delete_all)
            builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
                historyFragmentViewPresenter.deleteAllItems()
                exitEditMode()
                dialog.dismiss()
                historyFragmentViewPresenter.reloadAllEvents()
            }
            builder.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        }
        // Applies the shared show listener to the dialog that is shown.
        val dialog = builder.create()
        ViewUtil.setDialogShowListener(dialog)
        dialog.show()
    }

    companion object {
        private val LOG = Log(HistoryFragment::class.java)

        /**
         * Menu item id tested in onOptionsItemSelected; paired with the group id below when the
         * item is added.
         */
        const val MENU_CLEAR_HISTORY = 2
        const val MENU_GROUP_CLEAR = 0x30000
    }
}
