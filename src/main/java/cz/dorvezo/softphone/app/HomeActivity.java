package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.deeplink.DeeplinkActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Permissions.PermissionDeniedSnackBarBuilder;

/** The home screen: toolbar, the selected tab's fragment and a strip of tab buttons in the tab order. */
public class HomeActivity extends Activity implements HomeActionBarAdapter.HomeActionBarActivity {
	/** Shows the tab {@link #TAB_ID} names and hands it the URL command in {@link #TAB_QUERY_PARAMS}. */
	public static final String ACTION_SHOW_TAB = "cz.dorvezo.softphone.SHOW_TAB";
	public static final String TAB_ID = "cz.dorvezo.softphone.TAB_ID";
	public static final String TAB_QUERY_PARAMS = "cz.dorvezo.softphone.TAB_QUERY_PARAMS";
	/** Notification intents: open the messages / the call history / call back (through the deep-link entry). */
	private static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";
	private static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
	private static final String ACTION_ROUTER_PHONE = "cz.dorvezo.softphone.ROUTER_PHONE";

	private HomeActionBarAdapter mActionBarAdapter;
	private TabFragmentHandler mTabs;
	private LinearLayout mTabStrip;
	private Disposable mBadgeListener;
	/** The intent still to be shown, on resume (when the tabs can show their views). */
	private Intent mPendingIntent;
	private Snackbar mPermissionSnack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are built anew, so no saved fragments are restored beside them.
		super.onCreate(null);
		// After a reset the activity finishes before building any view, so later callbacks may
		// find fields null.
		if (Application.instance().doResetIfNeeded(this)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_home);
		mActionBarAdapter = new HomeActionBarAdapter(this, findViewById(R.id.home_toolbar));
		mTabs = new TabFragmentHandler(this);
		mTabs.createTabs(new TabOrder(SoftphoneGuiContext.instance().tabOrder.get()));
		mTabStrip = findViewById(R.id.home_tabs);
		// One button per tab, in tab order. A button's index is its tab's position.
		for (int i = 0; i < mTabs.getTabFragmentsCount(); i++) {
			// The lambda needs an effectively final copy of the index.
			int position = i;
			Button button = new Button(this);
			button.setOnClickListener(v -> selectTab(position));
			mTabStrip.addView(button);
		}
		showTabLabels();
		// Badge changes may arrive on another thread, so labels are updated on the UI thread. The
		// listener is disposed in onDestroy.
		mBadgeListener = SDKServices.get(BadgeService.class).addListener(() -> runOnUiThread(this::showTabLabels));
		// The launch intent is shown in onResume, the same way as new intents.
		mPendingIntent = getIntent();
	}

	/** Labels each tab button with its tab and the tab's unread count, if any. */
	private void showTabLabels() {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			Tab tab = Tab.from(mTabs.getTabFragment(i).getFragmentTag());
			// A tab without a channel shows no count.
			int count = tab.toChannel().map(SDKServices.get(BadgeService.class)::getBadgeCount).orElse(0);
			((Button) mTabStrip.getChildAt(i)).setText(count > 0 ? getString(R.string.tab_badge, getString(tab.label), count) : getString(tab.label));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate returned early for a reset.
		if (mBadgeListener != null)
			mBadgeListener.dispose();
	}

	/** Android pauses the activity before a new intent and resumes it after. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept until onResume, which follows this call.
		mPendingIntent = intent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPendingIntent != null) {
			showIntent(mPendingIntent);
			mPendingIntent = null;
		}
		showPermissionSnack();
	}

	/** Shows the snackbar for the first missing permission that calls need; its request's result shows the next. */
	private void showPermissionSnack() {
		// Only one snackbar is shown at a time, so the previous one is dismissed before checking
		// again.
		if (mPermissionSnack != null)
			mPermissionSnack.dismiss();
		// The array order is the priority: microphone first, then phone, then notification.
		for (Permission permission : new Permission[] {Permissions.MICROPHONE, Permissions.PHONE, Permissions.NOTIFICATION}) {
			if (Permissions.shouldShowPermissionDeniedSnack(permission)) {
				mPermissionSnack = new PermissionDeniedSnackBarBuilder(this, getContentView())
						.withMessageAndActionForPermission(permission, result -> showPermissionSnack())
						.withCallback(TrackingNative.Factory.permissionSnack(Application.getService(TrackingNative.class), permission)).buildAndShow();
				return;
			}
		}
	}

	private void showIntent(Intent intent) {
		String action = intent.getAction();
		// Router-phone intents also open the deep-link activity. Their tab is null, so a tab is
		// still shown below.
		if (ACTION_ROUTER_PHONE.equals(action))
			startActivity(new Intent(intent).setClass(this, DeeplinkActivity.class));
		Tab tab = ACTION_SHOW_TAB.equals(action) ? Tab.from(intent.getStringExtra(TAB_ID))
				: ACTION_MISSED_CALL.equals(action) ? Tab.HISTORY
				: ACTION_MESSAGE.equals(action) ? Tab.MESSAGES : null;
		// Stays -1 for an unknown action, and for a tab that is not in the tab order.
		int position = -1;
		for (int i = 0; tab != null && i < mTabs.getTabFragmentsCount(); i++) {
			if (mTabs.getTabFragment(i).getFragmentTag().equals(tab.tag))
				position = i;
		}
		// Without a target tab, the first tab is shown only when none is shown yet.
		if (position < 0) {
			if (mTabs.getCurrentPosition() < 0)
				selectTab(0);
			return;
		}
		selectTab(position);
		UrlCommandService.URLCommand command = UrlCommandService.URLCommand.fromUri(intent.getParcelableExtra(TAB_QUERY_PARAMS));
		if (command != null)
			mTabs.getTabFragment(position).onUrlCommand(command);
	}

	private void selectTab(int position) {
		HomeFragment fragment = mTabs.getTabFragment(position);
		HomeFragment current = mTabs.getTabFragment(mTabs.getCurrentPosition());
		// Selecting the tab already shown does nothing.
		if (fragment == current)
			return;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (current != null)
			transaction.hide(current);
		// A fragment is added on its first selection and only hidden and shown after that, so it
		// keeps its state.
		if (fragment.isAdded())
			transaction.show(fragment);
		else
			transaction.add(R.id.home_container, fragment, fragment.getFragmentTag());
		// commitNow attaches the fragment before the action bar and the soft input mode are set
		// from it.
		transaction.commitNow();
		mTabs.onPageSelected(position);
		mActionBarAdapter.onFragmentSelected(fragment);
		getWindow().setSoftInputMode(fragment.getSoftInputMode());
		for (int i = 0; i < mTabStrip.getChildCount(); i++)
			mTabStrip.getChildAt(i).setSelected(i == position);
	}

	@Override
	public HomeActionBarAdapter getHomeActionBarAdapter() {
		return mActionBarAdapter;
	}

	/** Back closes the search, else goes to the tab; the handler returns true when the tab did not use it. */
	@Override
	public void onBackPressed() {
		// A true result from the tabs means the tab did not use back.
		if (mActionBarAdapter.isSearchViewShowing())
			mActionBarAdapter.showSearchView(false);
		else if (mTabs.onBackPressed())
			super.onBackPressed();
	}
}
