package cz.dorvezo.push;

/** Registers the app for push notifications with a push supplier. */
public interface PushHandler {
    /**
     * The only operation. DummyPushHandler implements it when push notifications are off.
     */
    void register();
}
