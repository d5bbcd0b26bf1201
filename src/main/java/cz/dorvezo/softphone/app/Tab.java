package cz.dorvezo.softphone.app;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeService;

import java.util.Optional;

/** The home screen's tabs. The tag names a tab in the tab order setting and in URL commands. */
public enum Tab {
	/**
	 * Tags must be unique, because from returns the first match in declaration order.
	 */
	KEYPAD("keypad", R.string.tab_keypad),
	QUICK_DIAL("quick_dial", R.string.tab_quick_dial),
	HISTORY("history", R.string.tab_history),
	CONTACTS("contacts", R.string.tab_contacts),
	MESSAGES("messages", R.string.tab_messages),
	CONFERENCING("conferencing", R.string.tab_conferencing),
	BROWSER("browser", R.string.tab_browser);

	public final String tag;
	/** String resource of the tab's label. */
	public final int label;

	Tab(String tag, int label) {
		this.tag = tag;
		this.label = label;
	}

	/** @return the tab with the tag, null when none has it */
	public static Tab from(String tag) {
		for (Tab tab : values()) {
			// A null tag matches nothing, so from(null) returns null.
			if (tab.tag.equals(tag))
				return tab;
		}
		return null;
	}

	/** @return the badge channel that counts the tab's unread items */
	public Optional<BadgeService.Channel> toChannel() {
		// Only these tabs have a badge. Every other tab gets an empty result.
		switch (this) {
		case HISTORY:
			return Optional.of(BadgeService.Channel.Calls);
		case MESSAGES:
			return Optional.of(BadgeService.Channel.Messages);
		case BROWSER:
			return Optional.of(BadgeService.Channel.Browser);
		default:
			return Optional.empty();
		}
	}
}
