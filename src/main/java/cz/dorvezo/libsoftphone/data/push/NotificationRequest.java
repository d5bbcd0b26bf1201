/*
 * Carries the parts of a notification a push asked for, each of which may be absent.
 */
package cz.dorvezo.libsoftphone.data.push;

import java.util.Optional;

/** A notification requested by a push: title, message, sound URI and the action of a tap. */
public class NotificationRequest {
    private final String mTitle;
    private final String mMessage;
    private final String mSound;
    private final ActionRequest mAction;

    public NotificationRequest(String title, String message, String sound, ActionRequest action) {
        mTitle = title;
        mMessage = message;
        mSound = sound;
        mAction = action;
    }

    /**
     * Each getter wraps its field in Optional.ofNullable, so a null given to the constructor comes
     * back as Optional.empty() rather than null.
     */
    public Optional<String> getTitle() {
        return Optional.ofNullable(mTitle);
    }

    public Optional<String> getMessage() {
        return Optional.ofNullable(mMessage);
    }

    public Optional<String> getSound() {
        return Optional.ofNullable(mSound);
    }

    public Optional<ActionRequest> getAction() {
        return Optional.ofNullable(mAction);
    }
}
