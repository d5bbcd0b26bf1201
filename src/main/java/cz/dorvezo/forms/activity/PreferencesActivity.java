package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cz.dorvezo.app.Activity;

/** A settings page titled with "LABEL" (text or a string resource id), showing its "FORM_NAME". */
public class PreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String label = getIntent().getStringExtra("LABEL");
        if (!TextUtils.isEmpty(label) && TextUtils.isDigitsOnly(label)) {
            label = getString(Integer.parseInt(label));
        }
        setTitle(label);
        TextView page = new TextView(this);
        page.setPadding(16, 16, 16, 16);
        page.setText(getIntent().getStringExtra("FORM_NAME"));
        setContentView(page);
    }
}
