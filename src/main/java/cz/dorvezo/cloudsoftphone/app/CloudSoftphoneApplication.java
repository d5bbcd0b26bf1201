/*
 * Names the content alias component that CloudphoneApplication enables while the app is
 * unprovisioned.
 */
package cz.dorvezo.cloudsoftphone.app;

public interface CloudSoftphoneApplication {
    String ALIAS_CONTENT = "cz.dorvezo.cloudsoftphone.ContentAlias";
}
