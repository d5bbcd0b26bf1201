/*
 * Gives dialogs and snackbars the app's default font by setting the typeface of their text views
 * after they are built.
 */
package cz.dorvezo.util;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.app.Application;

public final class ViewUtil {

    private ViewUtil() {
    }

    /** Applies the app's font to the dialog's message and buttons when it is shown. */
    public static void setDialogShowListener(AlertDialog dialog) {
        // The message view and buttons exist only once the dialog is shown, so the font is applied
        // in the show listener rather than at once.
        dialog.setOnShowListener(d -> {
            Typeface font = Application.instance().getDefaultFont();
            setFont(dialog.findViewById(android.R.id.message), font);
            for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                setFont(dialog.getButton(button), font);
            }
        });
    }

    /** Applies the app's font to the snackbar's text and action. */
    public static void applyFontToSnackbar(Snackbar snackbar) {
        Typeface font = Application.instance().getDefaultFont();
        setFont(snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text), font);
        setFont(snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action), font);
    }

    private static void setFont(TextView view, Typeface font) {
        // A dialog without a message or a neutral button yields null here, and that view is
        // skipped.
        if (view != null) view.setTypeface(font);
    }
}
