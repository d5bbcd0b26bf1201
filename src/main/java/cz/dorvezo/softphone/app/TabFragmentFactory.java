/*
 * Builds a new home-screen fragment for each Tab request. History and conferencing fragments come
 * from their utility factories, the browser fragment is told it manages the BROWSER tab, and any
 * tab not listed falls back to the keypad.
 */
package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.HistoryUtil;
import cz.dorvezo.softphone.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;

/**
 * Helper class for {@link HomeActivity} that provides implementation for creating tab views.
 */
public class TabFragmentFactory {

	public HomeFragment getTabFragment(Tab tab) {
		// A null tab throws NullPointerException when the enum switch runs.
		switch (tab) {
		case QUICK_DIAL:
			return new QuickDialFragment();
		case HISTORY:
			return HistoryUtil.getHistoryFragment();
		case CONTACTS:
			return new ContactsFragment();
		case MESSAGES:
			return new MessagesFragment();
		case CONFERENCING:
			return ConferencingUtil.getFragment();
		case BROWSER:
			BrowserFragment browserFragment = new BrowserFragment();
			browserFragment.setManagedTab(Tab.BROWSER);
			return browserFragment;
		default:
			return new KeypadFragment();
		}
	}

}
