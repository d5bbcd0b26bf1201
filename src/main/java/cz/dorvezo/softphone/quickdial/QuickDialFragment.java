package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.softphone.app.HomeFragment;

/** The quick dial tab in its plainest form ({@link HomeFragment} shows the tab's name). */
public class QuickDialFragment extends HomeFragment {
}
