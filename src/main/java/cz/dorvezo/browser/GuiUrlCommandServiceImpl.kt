/*
 * Runs URL commands from links as app actions, and builds deeplink intents that carry a command.
 * tryHandleExternalLink parses a URI with URLCommand.fromUri, hands the result to handleCommand,
 * and maps the outcome to an ExternalLinkHandlingResult. createIntentForCommand works the other
 * way and uses the DeeplinkService fetched in onServiceCreated, so it must not run before that
 * hook.
 */
package cz.dorvezo.browser

import android.content.Intent
import android.net.Uri
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application
import cz.dorvezo.browser.UrlCommandService.ExternalLinkHandlingResult
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.internal.ServiceManager

open class GuiUrlCommandServiceImpl : ServiceManager.RuntimeService<Application.Service>(), UrlCommandService {
    private lateinit var deeplinkService: DeeplinkService

    override fun onServiceCreated() {
        deeplinkService = getService(DeeplinkService::class.java)
    }

    override fun tryHandleExternalLink(uri: Uri): ExternalLinkHandlingResult {
        try {
            // A null result means the URI is not a command at all, so the caller may open it as an
            // ordinary external link.
            val command = UrlCommandService.URLCommand.fromUri(uri)
                ?: return ExternalLinkHandlingResult.NotHandledIsExternal
            LOG.info("Parsed URL command $command")

            // A parsed command that handleCommand rejects, such as settings with two params, is
            // still reported as NotHandledIsForUs rather than as external.
            return if (handleCommand(command)) {
                ExternalLinkHandlingResult.Handled
            } else {
                ExternalLinkHandlingResult.NotHandledIsForUs
            }
        } catch (e: Exception) {
            LOG.warning("Failed to handle URL %s, %s", uri, e)
            return ExternalLinkHandlingResult.NotHandledIsExternal
        }
    }

    override fun createIntentForCommand(command: UrlCommandService.URLCommand): Intent? {
        val commandScheme =
            deeplinkService.getAnySupportedScheme(SupportedScheme.Type.Command)
                ?: // No scheme for commands
                return null

        // The whole command URI is percent-encoded so that its own ?, & and # stay inside the _cmd
        // value, which fromUri later extracts and parses again.
        val encodedCommand = Uri.encode(command.toUri().toString())
        val uri = Uri.parse("${commandScheme.value}:?_cmd=$encodedCommand")
        return deeplinkService.getDeeplinkIntent(uri)
    }

    /**
     * Returns true only for action settings with no params, or with exactly one param that is
     * prefs or addons; everything else falls through to false.
     */
    protected open fun handleCommand(urlCommand: UrlCommandService.URLCommand): Boolean {
        when (urlCommand.action) {
            "settings" -> {
                if (urlCommand.params.isEmpty()) {
                    return openSettingsToPage("settings", R.string.settings)
                }
                if (urlCommand.params.size == 1) {
                    when (urlCommand.params[0]) {
                        "prefs" -> {
                            return openSettingsToPage("preferences", R.string.preferences)
                        }
                        "addons" -> {
                            return openSettingsToPage("addons", R.string.addons)
                        }
                    }
                }
            }
        }
        return false
    }

    private fun openSettingsToPage(formName: String, labelRes: Int): Boolean {
        val intent =
            Intent(this, PreferencesActivity::class.java)
                .putExtra("FORM_NAME", formName)
                .putExtra("LABEL", getString(labelRes))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from this service's
        // context, not from an activity.
        startActivity(intent)

        return true
    }

    companion object {
        private val LOG: Log = Log(GuiUrlCommandServiceImpl::class.java)
    }
}
