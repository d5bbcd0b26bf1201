/*
 * Robolectric tests of the home screen: the tab bar, which fragment is selected, the action bar's
 * search icon and filter buttons on each tab, back handling, the SHOW_TAB intent, and the
 * permission snackbars shown on resume. Before each test the wizard is marked done and the test
 * app is started; home() then launches HomeActivity with the intent that start recorded. The main
 * test is one long path whose steps share state: the history entry seeded at the start is what the
 * filter and search steps count, and the open tab decides what back does at the end.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Tabs (order, selection, SHOW_TAB, back) and the action bar's search and filters; the permission snackbars. */
public class HomeActivityTest extends ScreenTest {

	@Before
	public void setUp() {
		// The wizard preference is written before the app starts, so start already sees it as
		// done.
		setWizardDone();
		TestApp.start();
	}

	private static ActivityController<HomeActivity> home() {
		// started() consumes the recorded intents up to the first that targets HomeActivity, so
		// any intents recorded before it are dropped.
		return launch(HomeActivity.class, started(HomeActivity.class));
	}

	private static List<String> labels(LinearLayout tabs) {
		// Each child of the tab bar is cast to Button, and its label is collected in display
		// order.
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			labels.add(((Button) tabs.getChildAt(i)).getText().toString());
		return labels;
	}

	@Test
	public void tabOrderSetting() {
		// From "history,bogus,keypad,history" the unknown id and the repeated history are dropped,
		// giving two tabs, and the first one, History, is selected.
		SoftphoneGuiContext.instance().tabOrder.set("history,bogus,keypad,history");
		HomeActivity home = home().get();
		assertEquals(List.of("History", "Keypad"), labels(home.findViewById(R.id.home_tabs)));
		assertTrue(((HomeFragment) home.getSupportFragmentManager().findFragmentByTag("history")).isSelected());
	}

	@Test
	public void tabsSearchFiltersShowTabAndBack() {
		// One incoming call hung up before it was answered is the only history entry; the History
		// tab label counts it as "(1)".
		Remote.hungUp(Remote.incomingCall("acc1", "sip:bob@example.test", "Bob", false));
		SoftphoneGuiContext.instance().browserTabUrl.set("https://example.test/app");
		ActivityController<HomeActivity> controller = home();
		HomeActivity home = controller.get();
		FragmentManager fragments = home.getSupportFragmentManager();
		LinearLayout tabs = home.findViewById(R.id.home_tabs);
		// Without a tab order setting all seven tabs appear in this order; child indexes 2, 3 and
		// 4 used below are History, Contacts and Messages.
		assertEquals(List.of("Keypad", "Quick dial", "History (1)", "Contacts", "Messages", "Conferencing", "Browser"), labels(tabs));
		HomeFragment keypad = (HomeFragment) fragments.findFragmentByTag("keypad");
		assertTrue(keypad instanceof KeypadFragment && keypad.isSelected() && keypad.isVisible());
		View search = home.findViewById(R.id.search_icon);
		TextView historyFilter = home.findViewById(R.id.button_history_filter);
		View contactFilter = home.findViewById(R.id.button_contact_filter);
		// The keypad tab shows no search icon.
		assertEquals(View.GONE, search.getVisibility());

		tabs.getChildAt(2).performClick();
		HomeFragment history = (HomeFragment) fragments.findFragmentByTag("history");
		assertTrue(history instanceof HistoryFragment && history.isSelected() && history.isVisible());
		assertFalse(keypad.isSelected() || keypad.isVisible());
		// On History the search icon and the history filter are shown, and the contact filter is
		// hidden.
		assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE),
				List.of(search.getVisibility(), historyFilter.getVisibility(), contactFilter.getVisibility()));
		ListView list = (ListView) history.getView();
		assertEquals(1, list.getAdapter().getCount());
		// Each click moves the filter to its next state: All, then Incoming, which still counts
		// the one incoming entry, then a state that hides it; the fourth click leaves the filter
		// in a state the test does not check.
		assertEquals("All", historyFilter.getText().toString());
		historyFilter.performClick();
		assertEquals("Incoming", historyFilter.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		historyFilter.performClick();
		assertEquals(0, list.getAdapter().getCount());
		historyFilter.performClick();
		// A long click explains the filter in a toast, not by changing its state.
		historyFilter.performLongClick();
		assertEquals(home.getString(R.string.history_filter_description), ShadowToast.getTextOfLatestToast());

		search.performClick();
		HomeActionBarAdapter bar = home.getHomeActionBarAdapter();
		assertTrue(bar.isSearchViewShowing());
		// The toolbar is made INVISIBLE rather than GONE while the search view covers it.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.home_toolbar).getVisibility());
		// The search view's first child is taken as its text field.
		EditText input = (EditText) bar.getSearchView().getChildAt(0);
		input.setText("carol");
		assertEquals(0, list.getAdapter().getCount());
		// "carol" matches no entry while "BOB" matches Bob's, so the match ignores case.
		input.setText("BOB");
		assertEquals(1, list.getAdapter().getCount());
		// With search open, back only closes the search and keeps the activity running.
		home.onBackPressed();
		assertFalse(bar.isSearchViewShowing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_toolbar).getVisibility());
		assertFalse(home.isFinishing());

		tabs.getChildAt(3).performClick();
		// On Contacts the search icon stays but both filter buttons are hidden; on Messages the
		// icon is hidden too.
		assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE),
				List.of(search.getVisibility(), historyFilter.getVisibility(), contactFilter.getVisibility()));
		tabs.getChildAt(4).performClick();
		assertEquals(View.GONE, search.getVisibility());

		UrlCommandService.URLCommand command = new UrlCommandService.URLCommand("browser",
				List.of("page"), Collections.singletonMap("x", "1"), null);
		// The activity is paused before the new intent is delivered and resumed afterwards,
		// following the order Android uses for a resumed activity.
		controller.pause().newIntent(new Intent(home, HomeActivity.class).setAction(HomeActivity.ACTION_SHOW_TAB)
				.putExtra(HomeActivity.TAB_ID, "browser").putExtra(HomeActivity.TAB_QUERY_PARAMS, command.toUri())).resume();
		HomeFragment browser = (HomeFragment) fragments.findFragmentByTag("browser");
		assertTrue(browser instanceof BrowserFragment && browser.isSelected());
		// The web view's id comes from the library module's R class, not from the app's.
		WebView webView = home.findViewById(cz.dorvezo.gui.R.id.webView);
		assertEquals("https://example.test/app/page?x=1", shadowOf(webView).getLastLoadedUrl());

		// Back does not step through earlier tabs: with search closed it finishes the activity.
		tabs.getChildAt(4).performClick();
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** The snackbar's text (message or action) shown on the home screen, null when none. */
	private static String snack(HomeActivity home, int id) {
		// The main looper's clock is moved on by one second so that posted and delayed work, such
		// as showing the snackbar, has run before the view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TextView text = home.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void permissionSnackbarsOnResume() {
		ActivityController<HomeActivity> controller = home();
		HomeActivity home = controller.get();
		// With no permission granted, the microphone snackbar comes first and a missingPermission
		// event for RECORD_AUDIO is tracked.
		assertEquals(home.getString(R.string.permission_microphone_denied), snack(home, com.google.android.material.R.id.snackbar_text));
		assertTrue(Engine.trackingEvents().contains(new Engine.TrackingEvent("Event",
				Map.of("event", "missingPermission", "missingPermission", Manifest.permission.RECORD_AUDIO))));

		home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		// The snackbar action asks for the permission; the test grants it and passes the result
		// back with the request code the activity used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
		// With the microphone granted, the phone permission snackbar takes its place.
		assertEquals(home.getString(R.string.permission_phone_denied), snack(home, com.google.android.material.R.id.snackbar_text));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
		// Once the remaining permissions are granted, a pause and resume shows no snackbar, so the
		// check runs on resume.
		controller.pause().resume();
		assertNull(snack(home, com.google.android.material.R.id.snackbar_text));
	}
}
