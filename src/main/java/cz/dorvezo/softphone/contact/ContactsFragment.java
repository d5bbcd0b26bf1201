package cz.dorvezo.softphone.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.widget.SearchView;

/** The contacts tab in its plainest form: it shows the tab's name. */
public class ContactsFragment extends HomeFragment implements SearchView.SearchViewListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(requireContext());
        view.setText(R.string.tab_contacts);
        return view;
    }

    /** The plain tab lists no contacts, so there is nothing to filter. */
    @Override
    public void onSearchTextChanged(String text) {
    }
}
