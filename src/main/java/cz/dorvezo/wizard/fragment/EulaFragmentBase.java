package cz.dorvezo.wizard.fragment;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;

/** The licence agreement page: shown until agreed; agreeing records it and registers the accounts. */
public abstract class EulaFragmentBase extends WizardFragment {

    @Override
    public boolean shouldBeShown() {
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    public boolean onAgree() {
        // Always accepts; once agreed, shouldBeShown hides this page on later runs. The agreement
        // is stored before the accounts are registered.
        GuiContext.instance().eulaAgreed.set(true);
        Instance.Registration.updateAll();
        return true;
    }

    @Override
    public String getHiveID() {
        return "eula";
    }
}
