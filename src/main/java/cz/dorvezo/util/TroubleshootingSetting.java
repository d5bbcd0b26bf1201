package cz.dorvezo.util;

/** Whether the troubleshooting entry is offered, and the page it opens. */
public class TroubleshootingSetting {

    public final boolean enabled;
    /**
     * Both values are fixed at construction.
     */
    public final String url;

    public TroubleshootingSetting(boolean enabled, String url) {
        this.enabled = enabled;
        this.url = url;
    }
}
