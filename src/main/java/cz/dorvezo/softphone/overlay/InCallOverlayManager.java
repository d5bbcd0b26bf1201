package cz.dorvezo.softphone.overlay;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.softphone.util.Utils;

/**
 * Decides whether the in-call overlay is active: while a call is in progress, the app is in the
 * background and the overlay has not been turned off. The overlay itself has no view in this app;
 * its state is kept and logged.
 */
public class InCallOverlayManager extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {
    private static final Log LOG = new Log(InCallOverlayManager.class);

    private boolean mDoNotShowOverlay;
    private boolean mActive;

    @Override
    public void onServiceCreated() {
    }

    public void setDoNotShowOverlay(boolean doNotShow) {
        // Does not recompute the state; call updateActiveOverlay afterwards for the change to take
        // effect.
        mDoNotShowOverlay = doNotShow;
    }

    public void updateActiveOverlay() {
        boolean active = !mDoNotShowOverlay && Instance.Calls.getNonTerminalCount() > 0 && Utils.isAppInBackground();
        // Logged only on a change, so repeated updates with the same outcome stay quiet.
        if (active != mActive) {
            LOG.info("In-call overlay %s", active ? "shown" : "hidden");
        }
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }
}
