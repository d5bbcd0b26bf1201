package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import cz.dorvezo.softphone.message.MessageUtil;

import java.util.Locale;

/**
 * The default avatar: the initials of a name on a circle whose colour comes from the name.
 */
public final class AvatarDrawable {
	/**
	 * Eight opaque colours; a given name always maps to the same one.
	 */
	private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFFA1887F, 0xFF7986CB};

	private AvatarDrawable() {
	}

	/**
	 * @param nameOrUri a display name or an address such as {@code sip:alice@host}
	 * @param uri used when nameOrUri is empty
	 */
	public static Bitmap getDefaultNotificationBitmap(String nameOrUri, String uri, int sizePx) {
		// An empty nameOrUri falls back to uri. The chosen string goes through
		// MessageUtil.getAddress before the colour and the initials are taken from it.
		String name = MessageUtil.getAddress(TextUtils.isEmpty(nameOrUri) ? uri : nameOrUri).trim();
		Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Masking the sign bit keeps the index non-negative for negative hash codes, e.g. -5 &
		// MAX_VALUE = 2147483643, and % 8 gives 3.
		paint.setColor(COLORS[(name.hashCode() & Integer.MAX_VALUE) % COLORS.length]);
		canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(sizePx * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Subtracting half of descent plus ascent centres the glyphs vertically on the circle.
		canvas.drawText(initials(name), sizePx / 2f, sizePx / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		return bitmap;
	}

	private static String initials(String name) {
		StringBuilder initials = new StringBuilder();
		// Words are split on whitespace, dots, underscores and hyphens, and only the first two
		// count: "john.doe" gives "JD".
		for (String word : name.split("[\\s._-]+")) {
			if (!word.isEmpty() && initials.length() < 2) {
				initials.appendCodePoint(word.codePointAt(0));
			}
		}
		// When no word remains (an empty name, or only separators) the avatar shows "#".
		return initials.length() == 0 ? "#" : initials.toString().toUpperCase(Locale.ROOT);
	}
}
