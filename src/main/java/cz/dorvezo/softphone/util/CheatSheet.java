package cz.dorvezo.softphone.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/** Long-press hints for controls that show an icon or a short text. */
public final class CheatSheet {

    private CheatSheet() {
    }

    /** A long press on the view shows its content description as a toast. */
    public static void setup(View view) {
        view.setOnLongClickListener(v -> {
            CharSequence description = v.getContentDescription();
            if (TextUtils.isEmpty(description)) {
                // Returning false leaves the long press unconsumed when there is no description to
                // show.
                return false;
            }
            // Shows the description as a short toast.
            Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT).show();
            return true;
        });
    }
}
