/*
 * Connects Firebase Cloud Messaging to the engine: register fetches the current token
 * asynchronously and passes it to the engine, the messaging service passes refreshed tokens the
 * same way, and each received message goes to Application.handlePush.
 */
package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

/** Push through FCM: the token goes to the engine, messages arrive through {@link MessagingService}. */
public class FirebasePushHandler implements PushHandler {
	private static final Log LOG = new Log(FirebasePushHandler.class);

	@Override
	public void register() {
		// The listener runs when the token request finishes; on failure only a warning is logged
		// and no token is set, while onNewToken can still deliver one later.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				Instance.Notifications.Push.setToken(task.getResult());
			} else {
				LOG.warning("Failed to get the FCM token: %s", task.getException());
			}
		});
	}

	public static class MessagingService extends FirebaseMessagingService {

		@Override
		public void onMessageReceived(@NonNull RemoteMessage message) {
			Application.handlePush(message);
		}

		@Override
		public void onNewToken(@NonNull String token) {
			Instance.Notifications.Push.setToken(token);
		}
	}
}
