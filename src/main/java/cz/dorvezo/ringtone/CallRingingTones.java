package cz.dorvezo.ringtone;

import androidx.annotation.Nullable;

import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.AccountExt;

/**
 * The ringtone of an incoming call: its account's {@code ringtone} property.
 */
public class CallRingingTones {

	public CallRingingTones(Listeners listeners) {
	}

	/**
	 * @return the account's ringtone, null for the default one
	 */
	@Nullable
	public RingtoneItem findRingtone(CallEvent event) {
		// An account that is not found, or that has no ringtone property, gives null.
		return AccountExt.findAccountOrDefault(event.getAccountId()).flatMap(account -> {
			// try-with-resources closes the account once its property has been read.
			try (account) {
				return account.getStringProp("ringtone");
			}
		}).map(RingtoneItem::new).orElse(null);
	}
}
