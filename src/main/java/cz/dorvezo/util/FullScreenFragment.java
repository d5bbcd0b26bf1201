/*
 * Hands out a presenter that lays a view over the owner fragment's activity window and takes it
 * down on request, on Back, or when the owner is destroyed. One object is at once the presenter,
 * the Back callback and the lifecycle observer. Showing registers it in both places, and closing
 * unregisters both before running the caller's onClosed.
 */
package cz.dorvezo.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Shows a view (e.g. a web page's full-screen video) over the whole window of the current screen. */
public final class FullScreenFragment {

    private FullScreenFragment() {
    }

    public static FullScreenInterface getFullScreen() {
        // Each call returns a new presenter, so its state belongs to a single full-screen session.
        return new DecorFullScreen();
    }

    public interface FullScreenInterface {
        /** Shows the view until it is closed, Back or the owner fragment's destruction; then runs {@code onClosed}. */
        void showFullScreen(View view, LifecycleOwner owner, Runnable onClosed);

        void closeFullScreen();
    }

    /** Adds the view on top of the owner activity's decor view. */
    private static class DecorFullScreen extends OnBackPressedCallback implements FullScreenInterface, LifecycleEventObserver {
        /**
         * Non-null only while the view is shown; closeFullScreen uses it as the shown flag, so a
         * second close (Back, then destruction) returns early instead of removing the view twice.
         */
        private View mView;
        private LifecycleOwner mOwner;
        private Runnable mOnClosed;

        DecorFullScreen() {
            // Enabled from the start; it only reaches the dispatcher once showFullScreen adds it,
            // bound to the owner's lifecycle.
            super(true);
        }

        @Override
        public void showFullScreen(View view, LifecycleOwner owner, Runnable onClosed) {
            // The owner must be a Fragment attached to an activity; any other owner fails this
            // cast.
            ComponentActivity activity = ((Fragment) owner).requireActivity();
            mView = view;
            mOwner = owner;
            mOnClosed = onClosed;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            owner.getLifecycle().addObserver(this);
            activity.getOnBackPressedDispatcher().addCallback(owner, this);
        }

        @Override
        public void closeFullScreen() {
            if (mView == null) {
                return;
            }
            ((ViewGroup) mView.getParent()).removeView(mView);
            mView = null;
            remove();
            mOwner.getLifecycle().removeObserver(this);
            mOnClosed.run();
        }

        @Override
        public void handleOnBackPressed() {
            closeFullScreen();
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                closeFullScreen();
            }
        }
    }
}
