/*
 * Routes URL commands in three steps: the GUI base handler first, then a tab switch when the
 * command's action names a known Tab, and finally the cloudphone context. A tab switch starts
 * HomeActivity with the tab id, the command as a URI and a show-tab action.
 */
package cz.dorvezo.cloudsoftphone.browser

import android.content.Intent
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.browser.GuiUrlCommandServiceImpl
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.app.Tab

class CloudphoneUrlCommandServiceImpl : GuiUrlCommandServiceImpl() {

    override fun handleCommand(urlCommand: UrlCommandService.URLCommand): Boolean =
            when {
                // Order matters: a command the base class accepts never reaches the tab or context
                // checks.
                super.handleCommand(urlCommand) -> true
                isValidTabTag(urlCommand) -> showTabWithId(urlCommand)
                else -> handleUrlCommand(urlCommand)
            }

    /**
     * Returns false, leaving the command unhandled, until CloudphoneContext is initialized.
     */
    private fun handleUrlCommand(urlCommand: UrlCommandService.URLCommand): Boolean =
            if (!CloudphoneContext.isInitialized()) false
            else CloudphoneContext.instance().handleUrlCommand(urlCommand.action)

    private fun isValidTabTag(urlCommand: UrlCommandService.URLCommand): Boolean = Tab.from(urlCommand.action) != null

    private fun showTabWithId(urlCommand: UrlCommandService.URLCommand): Boolean {
        Intent(AndroidUtil.getContext(), HomeActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .apply {
                    putExtra("cz.dorvezo.softphone.TAB_ID", urlCommand.action)
                    putExtra("cz.dorvezo.softphone.TAB_QUERY_PARAMS", urlCommand.toUri())
                    action = "cz.dorvezo.softphone.SHOW_TAB"
                }
                .also(AndroidUtil.getContext()::startActivity)

        // Reports the command as handled once the activity start has been requested.
        return true
    }
}
