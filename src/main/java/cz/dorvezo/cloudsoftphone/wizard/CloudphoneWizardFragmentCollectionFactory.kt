/*
 * Supplies the EULA wizard step. With no EULA URL configured, it marks the EULA as agreed,
 * refreshes registrations and returns no fragment. Otherwise it shows a web-view EULA screen when
 * a WebView is available.
 */
package cz.dorvezo.cloudsoftphone.wizard

import android.text.TextUtils
import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.util.Util
import cz.dorvezo.wizard.SoftphoneWizardFragmentCollectionFactory
import cz.dorvezo.wizard.fragment.EulaFragmentBase

class CloudphoneWizardFragmentCollectionFactory : SoftphoneWizardFragmentCollectionFactory() {

    override fun newEulaFragmentInstance(): EulaFragmentBase? {
        return when {
            TextUtils.isEmpty(GuiContext.instance().eulaUrl.get()) -> {
                GuiContext.instance().eulaAgreed.set(true)
                Instance.Registration.updateAll()
                null
            }

            // Without a WebView, null is returned and eulaAgreed is left unchanged.
            Util.isWebViewAvailable() -> CloudEulaFragment()

            else -> null
        }
    }
}
