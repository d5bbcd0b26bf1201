package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;

/** The keypad tab in its plainest form: it shows the tab's name. */
public class KeypadFragment extends HomeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(requireContext());
        view.setText(R.string.tab_keypad);
        return view;
    }
}
