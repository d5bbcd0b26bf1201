/*
 * Drives the home screen toolbar's search and filter controls for the selected tab. The
 * constructor finds the search icon and both filter TextViews in the toolbar, creates a full-size
 * SearchView hidden as GONE and adds it to the toolbar's parent frame so it sits over the toolbar.
 * showSearchView swaps visibility between toolbar and search view and records the state in
 * mSearchViewShowing. onFragmentSelected closes search and shows the search button and a filter
 * only for history or contacts fragments, routing search events to that fragment.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.util.CheatSheet;

public class HomeActionBarAdapter implements SearchView.BackPressListener, GuiContext.OnKeyChanged {

    public interface HomeActionBarActivity {
        HomeActionBarAdapter getHomeActionBarAdapter();
    }

    private final SearchView mSearchView;

    private boolean mSearchViewShowing = false;

    private final View mSearchButton;

    private final Toolbar mToolbar;

    private final FrameLayout mToolbarFrame;
    private final TextView mContactFilter;
    private final TextView mHistoryFilter;

    public HomeActionBarAdapter(Context context, Toolbar toolbar) {
        mToolbar = toolbar;
        // The toolbar's parent must be a FrameLayout, otherwise this cast throws
        // ClassCastException.
        mToolbarFrame = (FrameLayout) toolbar.getParent();
        mSearchButton = toolbar.findViewById(R.id.search_icon);
        mSearchButton.setOnClickListener(v -> showSearchView(true));

        mSearchView = new SearchView(context);
        mSearchView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts as GONE; later hides in showSearchView use INVISIBLE instead.
        mSearchView.setVisibility(View.GONE);
        mToolbarFrame.addView(mSearchView);
        mSearchView.setBackPressListener(this);

        mHistoryFilter = toolbar.findViewById(R.id.button_history_filter);
        mContactFilter = toolbar.findViewById(R.id.button_contact_filter);

        CheatSheet.setup(mContactFilter);
        CheatSheet.setup(mHistoryFilter);
    }

    @Override
    public void onKeyChanged(Preferences.Key<?> key) {
        GuiContext.instance();
    }

    public void showSearchView(boolean show) {
        // Both views fill the same frame, so exactly one of them is visible after each call.
        mSearchView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mToolbar.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        // Showing starts text input; hiding clears the entered query.
        if (show) {
            mSearchView.startInput();
        } else {
            mSearchView.clear();
        }
        mSearchViewShowing = show;
    }

    public void onFragmentSelected(Fragment fragment) {
        showTabControls(fragment);
    }

    private void showTabControls(Fragment fragment) {
        showSearchView(false);
        // The previous fragment's listener is dropped first, so for a tab that is neither history
        // nor contacts search events reach no one.
        mSearchView.setSearchViewListener(null);

        mSearchButton.setVisibility(View.GONE);
        mContactFilter.setVisibility(View.GONE);
        mHistoryFilter.setVisibility(View.GONE);

        if (fragment instanceof BaseHistoryFragment) {
            mSearchButton.setVisibility(View.VISIBLE);
            mHistoryFilter.setVisibility(View.VISIBLE);
            mSearchView.setSearchViewListener((BaseHistoryFragment) fragment);
        } else if (fragment instanceof ContactsFragment) {
            mSearchButton.setVisibility(View.VISIBLE);
            // The contact filter appears only when there is more than one contact source.
            if (ContactFilterHelper.isMultipleContactSources()) {
                mContactFilter.setVisibility(View.VISIBLE);
            }
            mSearchView.setSearchViewListener((ContactsFragment) fragment);
        }
    }

    public TextView getContactFilter() {
        return mContactFilter;
    }

    public TextView getHistoryFilterTextView() {
        return mHistoryFilter;
    }

    @Override
    public void onBackPressed() {
        // Back while searching closes the search view and clears its text.
        showSearchView(false);
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    public boolean isSearchViewShowing() {
        return mSearchViewShowing;
    }
}
