package cz.dorvezo.softphone.util;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {
	private Utils() {
	}

	public static boolean isAppInBackground() {
		// True whenever the app context is not in the foreground.
		return !AndroidUtil.areWeInForeground(AndroidUtil.getApplicationContext());
	}

	/**
	 * @return a browser fragment showing {@code url} in the tab's place
	 */
	public static HomeFragment createBrowserFragment(Tab tab, String url) {
		BrowserFragment fragment = new BrowserFragment();
		fragment.setManagedTab(tab);
		fragment.setUrl(url);
		return fragment;
	}

	/**
	 * @return the browser tab's URL setting
	 */
	public static String getTabUrl() {
		return SoftphoneGuiContext.instance().browserTabUrl.get();
	}

	public static String getRegistrationStateLabel(AccountXml account, RegistrationState state) {
		int label;
		switch (state) {
			case Registering:
				label = R.string.notify_registration_registering;
				break;
			case Registered:
				label = R.string.notify_registration_registered;
				break;
			case Error:
				label = R.string.notify_registration_error;
				break;
			// States other than Registering, Registered and Error are labelled as no registration.
			default:
				label = R.string.notify_registration_none;
		}
		return AndroidUtil.getResources().getString(label);
	}

	public static int getRegistrationStateIcon(RegistrationState state) {
		switch (state) {
			case Registering:
				return R.drawable.account_status_registering;
			case Registered:
				return R.drawable.account_status_registered;
			case Error:
				return R.drawable.account_status_error;
			default:
				return R.drawable.account_status_none;
		}
	}

	/**
	 * @return the SHA-1 of the UTF-8 text in hex, null when SHA-1 is unavailable
	 */
	@Nullable
	public static String getSHA1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// A negative byte is formatted by its byte width, so -1 becomes "ff" and the
				// digest is always 40 hex characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * @return a non-negative id, the same for the same text
	 */
	public static int getUniqueIdFromString(String text) {
		// Clears the sign bit. For example, a hash of -5 gives 2147483643, while non-negative
		// hashes pass through unchanged.
		return text.hashCode() & Integer.MAX_VALUE;
	}

	/**
	 * The account title tells calls apart only when more than one account is enabled.
	 */
	public static boolean showAccountTitle() {
		// Needs more than one enabled account, unlike media messaging, which needs just one.
		return Instance.Registration.getEnabledAccountIndexes().length > 1;
	}
}
