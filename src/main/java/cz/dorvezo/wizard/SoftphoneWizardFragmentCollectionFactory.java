package cz.dorvezo.wizard;

import cz.dorvezo.wizard.fragment.EulaFragmentBase;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.ArrayList;
import java.util.List;

/** Creates the welcome wizard's pages. */
public class SoftphoneWizardFragmentCollectionFactory {

    /** @return the pages in order: the device type, then the licence agreement when there is one */
    public List<WizardFragment> createFragments() {
        List<WizardFragment> pages = new ArrayList<>();
        pages.add(new DeviceTypeFragment());
        // The base class has no licence page; a subclass returning one here gets it after the
        // device type page.
        EulaFragmentBase eula = newEulaFragmentInstance();
        if (eula != null) {
            pages.add(eula);
        }
        return pages;
    }

    /** @return the licence agreement page, null when the app has none */
    public EulaFragmentBase newEulaFragmentInstance() {
        // Override point for apps that have a licence agreement.
        return null;
    }
}
