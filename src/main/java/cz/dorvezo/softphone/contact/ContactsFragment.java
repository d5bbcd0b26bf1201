package cz.dorvezo.softphone.contact;

import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.widget.SearchView;

/** The contacts tab in its plainest form: it shows the tab's name and lists no contacts to filter. */
public class ContactsFragment extends HomeFragment implements SearchView.SearchViewListener {

    /**
     * Required by SearchViewListener; the text is dropped.
     */
    @Override
    public void onSearchTextChanged(String text) {
    }
}
