package cz.dorvezo.softphone.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

/**
 * Invisible activity that brings the application forward (also over the lock screen),
 * re-enables the in-call overlay and finishes right away.
 * */
public class BlankOverlayActivity extends Activity {
    private static final Log LOG = new Log(BlankOverlayActivity.class);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags are set in onCreate, before the window is shown, so a locked, dark device
        // wakes and displays the app.
        Window window = getWindow();

        // Open when device is locked
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Wake the screen up and keep it on while this window is shown
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // The overlay is re-enabled and refreshed before finish(), so the overlay state is already
        // updated when this activity is torn down.
        InCallOverlayManager overlayManager = Application.getService(InCallOverlayManager.class);
        // Allow the overlay to be shown again
        overlayManager.setDoNotShowOverlay(false);
        overlayManager.updateActiveOverlay();

        // Remove our activity from stack and return to the proper app
        this.finish();
    }

    /**
     * Does nothing while the app is already in the foreground, so it only ever surfaces a
     * backgrounded app. FLAG_ACTIVITY_NEW_TASK is required because the given context may not be an
     * activity. NO_HISTORY and EXCLUDE_FROM_RECENTS keep this transient screen out of the back
     * stack and the recents list.
     */
    public static void start(Context c) {
        // Do not start anything if the app is in foreground.
        if (AndroidUtil.areWeInForeground(c)) return;

        LOG.info("Starting blank overlay activity");
        Intent newIntent = new Intent(c, BlankOverlayActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        c.startActivity(newIntent);
    }
}
