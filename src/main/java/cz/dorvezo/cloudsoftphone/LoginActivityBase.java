package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.app.Activity;

/** Base of the sign-in screen; while it downloads the provisioning the app does not count as provisioned. */
public class LoginActivityBase extends Activity {
    /**
     * Volatile so that readers on other threads see the current value.
     */
    protected volatile boolean mDownloadingProvisioning;

    public boolean isDownloadingProvisioning() {
        return mDownloadingProvisioning;
    }
}
