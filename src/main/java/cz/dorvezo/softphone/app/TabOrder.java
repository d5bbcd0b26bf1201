package cz.dorvezo.softphone.app;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The tabs' order from comma-separated tab tags (unknown tags and repeats left out). */
public class TabOrder {
	private final List<Tab> mTabs = new ArrayList<>();

	public TabOrder(String orderString) {
		updateTabOrder(orderString);
	}

	public Stream<Tab> stream() {
		return mTabs.stream();
	}

	public void updateTabOrder(String orderString) {
		mTabs.clear();
		// Empty parts, as in "" or "keypad,,history", match no tag and are dropped, so a blank
		// setting gives no tabs.
		for (String tag : orderString.split(",")) {
			Tab tab = Tab.from(tag.trim());
			if (tab != null && !mTabs.contains(tab))
				mTabs.add(tab);
		}
	}
}
