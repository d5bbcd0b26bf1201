package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;

/**
 * Base of the fragments shown as tabs of {@link HomeActivity}. While it exists a tab gets the engine events of
 * the {@code Listeners.On…} interfaces it implements; a tab without a view of its own shows its name.
 */
public class HomeFragment extends Fragment {
	private final DisposableHolder mViewDisposables = new DisposableHolder();
	private String mFragmentTag;
	private boolean mSelected;

	public String getFragmentTag() {
		return mFragmentTag;
	}

	public void setFragmentTag(String tag) {
		mFragmentTag = tag;
	}

	public boolean isSelected() {
		return mSelected;
	}

	protected void onSelected() {
		mSelected = true;
	}

	protected void onDeselected() {
		mSelected = false;
	}

	/** @return true when the fragment handled Back */
	public boolean onBackPressed() {
		return false;
	}

	protected int getSoftInputMode() {
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
	}

	/** Disposes of the disposable when the fragment's view is destroyed. */
	protected void disposeWhenViewDestroyed(Disposable disposable) {
		mViewDisposables.add(disposable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered from onCreate to onDestroy rather than with the view, so a tab keeps getting
		// engine events while its view is destroyed and recreated.
		Application.listeners.register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(requireContext());
		// The label comes from the tag set through setFragmentTag, so the tag has to be set before
		// the view is created.
		view.setText(Tab.from(mFragmentTag).label);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Runs before the base class tears the view down, so everything tied to the view ends
		// first.
		mViewDisposables.dispose();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Application.listeners.unregister(this);
		super.onDestroy();
	}

	/** Carries out a URL command addressed to this tab; tabs without commands ignore it. */
	public void onUrlCommand(UrlCommandService.URLCommand command) {
	}

	public HomeActionBarAdapter getHomeActionBarAdapter() {
		// requireActivity throws when the fragment is detached, and the cast fails when the host
		// activity is not a HomeActionBarActivity.
		return ((HomeActionBarAdapter.HomeActionBarActivity) requireActivity()).getHomeActionBarAdapter();
	}
}
