package cz.dorvezo.app;

/** Base of the app's fragments. */
public class Fragment extends androidx.fragment.app.Fragment {
}
