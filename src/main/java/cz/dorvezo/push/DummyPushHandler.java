package cz.dorvezo.push;

import cz.dorvezo.ali.Log;

/** Used while push notifications are off: there is nothing to register. */
public class DummyPushHandler implements PushHandler {
    private static final Log LOG = new Log(DummyPushHandler.class);

    @Override
    public void register() {
        LOG.info("Push notifications are off, nothing to register");
    }
}
