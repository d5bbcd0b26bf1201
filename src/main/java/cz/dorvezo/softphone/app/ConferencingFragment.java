package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/** The conferencing tab in its plainest form: it shows the tab's name. */
public class ConferencingFragment extends HomeFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(requireContext());
		view.setText(R.string.tab_conferencing);
		return view;
	}
}
