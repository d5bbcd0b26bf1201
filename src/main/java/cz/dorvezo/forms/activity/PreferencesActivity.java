/*
 * Shows a plain settings page: the window title comes from the "LABEL" extra, and a padded
 * TextView displays the "FORM_NAME" extra as its text.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.widget.TextView;

import cz.dorvezo.app.Activity;

/** A settings page titled with "LABEL", showing its "FORM_NAME". */
public class PreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("LABEL"));
        TextView page = new TextView(this);
        // setPadding takes pixels, so this padding does not scale with screen density.
        page.setPadding(16, 16, 16, 16);
        page.setText(getIntent().getStringExtra("FORM_NAME"));
        setContentView(page);
    }
}
