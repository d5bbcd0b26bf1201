package cz.dorvezo.wizard.fragment;

import androidx.fragment.app.Fragment;

/** A welcome wizard page; Next moves on when {@link #onAgree()} accepts. */
public abstract class WizardFragment extends Fragment {

    /** Implemented by the activity hosting the wizard pages. */
    public interface Listener {
        /** @return whether Next was enabled before */
        boolean setNextButtonEnabled(boolean enabled);
    }

    /**
     * False skips the page; it is checked each time the wizard moves forward.
     */
    public boolean shouldBeShown() {
        return true;
    }

    public void onSelected() {
    }

    public void onDeselected() {
    }

    /** @return true to go on to the next page */
    public boolean onAgree() {
        return true;
    }

    /** @return the page's id (also its fragment tag) */
    public abstract String getHiveID();

    public Listener getListener() {
        // Throws when the page is detached or the host activity is not a Listener.
        return (Listener) requireActivity();
    }
}
