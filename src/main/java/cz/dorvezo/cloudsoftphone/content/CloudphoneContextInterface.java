package cz.dorvezo.cloudsoftphone.content;

import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

/** What the cloud phone's deep-link routing reads of the app's configuration. */
public class CloudphoneContextInterface {

    /**
     * Read from the application on every call, so nothing here goes stale.
     */
    public InitialScreen getInitialScreen() {
        return CloudphoneApplication.instance().getInitialScreen();
    }

    /** @return the cloud id the app is provisioned for, null before the context exists */
    public String getProvisioningCode() {
        // Deep links can arrive before the context exists, so this returns null then instead of
        // calling instance().
        return CloudphoneContext.isInitialized() ? CloudphoneContext.instance().provCode.get() : null;
    }
}
