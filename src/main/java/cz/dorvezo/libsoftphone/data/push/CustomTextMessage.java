package cz.dorvezo.libsoftphone.data.push;

/** A push carrying a text notification for the user. */
public class CustomTextMessage extends PushMessage {
    private final NotificationRequest mNotification;

    public CustomTextMessage(NotificationRequest notification) {
        // May be null; getNotification then returns null, not an empty request.
        mNotification = notification;
    }

    /** @return the notification to show, null when the push has none */
    public NotificationRequest getNotification() {
        return mNotification;
    }
}
