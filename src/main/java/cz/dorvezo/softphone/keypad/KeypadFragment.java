package cz.dorvezo.softphone.keypad;

import cz.dorvezo.softphone.app.HomeFragment;

/** The keypad tab in its plainest form ({@link HomeFragment} shows the tab's name). */
public class KeypadFragment extends HomeFragment {
}
