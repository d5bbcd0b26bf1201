/*
 * Steps through the wizard pages one at a time in a single container, passing over pages that
 * decline to be shown. Next asks the current page to agree before moving on. After the last page
 * it stores a done flag in private preferences, starts the base UI and finishes, so isWizardDone
 * lets callers skip the wizard later.
 */
package cz.dorvezo.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentCollectionFactory;
import cz.dorvezo.gui.R;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.List;

/** The welcome wizard's pages one at a time; after the last it is marked done and the base UI starts. */
public class WelcomeWizardActivity extends Activity implements WizardFragment.Listener {
    private List<WizardFragment> mPages;
    /**
     * Starts before the first page because showNextPage increments before it checks. The first
     * call therefore lands on index 0, or on the first page that should be shown.
     */
    private int mPosition = -1;
    private Button mNext;

    public static boolean isWizardDone() {
        return preferences().getBoolean("done", false);
    }

    private static SharedPreferences preferences() {
        return AndroidUtil.getApplicationContext().getSharedPreferences("wizard", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        mNext = findViewById(R.id.wizard_next);
        mNext.setOnClickListener(v -> onNext());
        mPages = new CloudphoneWizardFragmentCollectionFactory().createFragments();
        showNextPage();
    }

    private void onNext() {
        WizardFragment page = mPages.get(mPosition);
        if (page.onAgree()) {
            page.onDeselected();
            showNextPage();
        }
    }

    private void showNextPage() {
        do {
            mPosition++;
        } while (mPosition < mPages.size() && !mPages.get(mPosition).shouldBeShown());
        if (mPosition == mPages.size()) {
            preferences().edit().putBoolean("done", true).apply();
            Application.startBaseUI(this);
            finish();
            return;
        }
        WizardFragment page = mPages.get(mPosition);
        // commitNow attaches the page synchronously, so onSelected runs on a page that is already
        // in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.wizard_container, page, page.getHiveID()).commitNow();
        page.onSelected();
    }

    @Override
    public boolean setNextButtonEnabled(boolean enabled) {
        boolean wasEnabled = mNext.isEnabled();
        mNext.setEnabled(enabled);
        return wasEnabled;
    }
}
