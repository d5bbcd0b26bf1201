package cz.dorvezo.ringtone;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The message (text) tone: a per-account choice kept in SharedPreferences "ringtones" (key = account
 * id), else the {@code notificationTone} setting.
 */
public class RingtoneHandler {
	private static final String PREFERENCES = "ringtones";
	private static final RingtoneHandler INSTANCE = new RingtoneHandler();

	private RingtoneHandler() {
	}

	public static RingtoneHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Forgets the per-account choices.
	 */
	public void reset() {
		// apply writes in the background, but reads made right after already see the cleared
		// values.
		preferences().edit().clear().apply();
	}

	/**
	 * @return the tone, null for the default sound
	 */
	@Nullable
	public RingtoneItem getCurrentTextTone(String accountId) {
		// A null account id skips the per-account choice and goes to the setting.
		String tone = accountId == null ? null : preferences().getString(accountId, null);
		// An empty stored choice counts as none.
		if (TextUtils.isEmpty(tone)) {
			tone = SoftphoneGuiContext.instance().notificationTone.get();
		}
		// An empty setting also means the default sound.
		return TextUtils.isEmpty(tone) ? null : new RingtoneItem(tone);
	}

	private static SharedPreferences preferences() {
		return AndroidUtil.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
