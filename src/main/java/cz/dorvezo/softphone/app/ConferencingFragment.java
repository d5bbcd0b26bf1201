package cz.dorvezo.softphone.app;

/** The conferencing tab in its plainest form ({@link HomeFragment} shows the tab's name). */
public class ConferencingFragment extends HomeFragment {
}
