/*
 * Two single-method interfaces that a listener object implements, one or both; the tracker picks
 * the listeners for each event with instanceof.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

/** Listeners of activity lifecycle events (see LifecycleTracker). */
public interface LifecycleListeners {

    interface OnActivityCreated {
        void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState);
    }

    interface OnActivityResumed {
        void onActivityResumed(Activity activity);
    }
}
