/*
 * Defines the URL command model and the service contract for running commands from links.
 * URLCommand.fromUri accepts either a direct app-scheme URI or any URI whose _cmd query parameter
 * holds one. Each is first rewritten by forceAllPartsToBeInPath so that authority and path
 * together form the segments, and buildCommandFromParts then splits them into action and params
 * and copies the query and fragment. toUri rebuilds an app-scheme URI from a command, which
 * createIntentForCommand can embed in a _cmd parameter.
 */
package cz.dorvezo.browser

import android.content.Intent
import android.net.Uri
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application

interface UrlCommandService : Application.Service {
    enum class ExternalLinkHandlingResult {
        Handled,
        NotHandledIsExternal,
        NotHandledIsForUs,
    }

    /**
     * Parse the given URI as a URL command and execute it. For example, `app://settings/addons`.
     * @return [ExternalLinkHandlingResult.Handled] if the command was executed, [ExternalLinkHandlingResult.NotHandledIsForUs]
     *    if it is a URL command that could not be executed, or [ExternalLinkHandlingResult.NotHandledIsExternal] otherwise.
     */
    fun tryHandleExternalLink(uri: Uri): ExternalLinkHandlingResult

    fun createIntentForCommand(command: URLCommand): Intent?

    data class URLCommand(
        val action: String,
        val params: List<String>,
        val query: Map<String, String>,
        val fragment: String?
    ) {
        // Params and query entries are added through the builder, so a param containing '/' or '#'
        // is percent-encoded instead of splitting the path.
        fun toUri(): Uri {
            val builder =
                Uri
                    .Builder()
                    .scheme("app")
                    .authority("")
                    .path(action)
            params.forEach { builder.appendPath(it) }
            query.forEach { builder.appendQueryParameter(it.key, it.value) }
            if (fragment != null) {
                builder.fragment(fragment)
            }
            return builder.build()
        }

        companion object {
            private val LOG: Log = Log(URLCommand::class.java)

            /**
             * getQueryParameter throws on opaque URIs such as scheme:?_cmd=..., so an opaque URI
             * is rebuilt from its scheme-specific part, query and fragment before the _cmd lookup.
             */
            private fun convertToHierarchicalUri(uri: Uri): Uri {
                if (uri.isHierarchical) {
                    return uri
                } else {
                    return Uri
                        .Builder()
                        .scheme(uri.scheme)
                        .path(uri.schemeSpecificPart)
                        .encodedQuery(uri.encodedQuery)
                        .encodedFragment(uri.encodedFragment)
                        .build()
                }
            }

            /**
             * In some cases, even parts of a hierarchical URI (authority) can be treated as part of the path.
             * For example, `libphonenumber://+420777666555` has authority `+420777666555`. We have to fix that so it can be parsed.
             */
            private fun forceAllPartsToBeInPath(uri: Uri): Uri {
                if (uri.isHierarchical) {
                    val builder = Uri.Builder().scheme(uri.scheme).appendPath(uri.authority)
                    uri.pathSegments.forEach { builder.appendPath(it) }
                    // pathSegments drops a trailing empty segment, so an empty one is appended to
                    // keep the trailing slash for buildCommandFromParts.
                    if (uri.path?.endsWith("/") == true) {
                        builder.appendPath("")
                    }
                    return builder
                        .encodedQuery(uri.encodedQuery)
                        .encodedFragment(uri.encodedFragment)
                        .build()
                } else if (uri.isOpaque) {
                    // Opaque input such as app:settings/addons keeps its scheme-specific part as
                    // the path, giving segments settings and addons.
                    return Uri
                        .Builder()
                        .scheme(uri.scheme)
                        .path(uri.schemeSpecificPart)
                        .encodedQuery(uri.encodedQuery)
                        .encodedFragment(uri.encodedFragment)
                        .build()
                } else {
                    LOG.warning("URL %s is not hierarchical nor opaque", uri)
                    return Uri
                        .Builder()
                        .scheme(uri.scheme)
                        .path(uri.schemeSpecificPart)
                        .encodedQuery(uri.encodedQuery)
                        .encodedFragment(uri.encodedFragment)
                        .build()
                }
            }

            private fun getCommandFromAppLink(uri: Uri): URLCommand? {
                if ("app".equals(uri.scheme, ignoreCase = true)) {
                    return buildCommandFromParts(uri)
                }
                return null
            }

            private fun buildCommandFromParts(uri: Uri): URLCommand {
                // Throws IndexOutOfBoundsException when the path has no segments; fromUri does not
                // catch it.
                val action = uri.pathSegments[0]
                val params = uri.pathSegments.subList(1, uri.pathSegments.size).toMutableList()
                // e.g. path /settings/addons/ gives params addons and an empty string, so
                // handleCommand no longer sees a single addons param.
                if (uri.path?.endsWith("/") == true) {
                    params.add("")
                }

                val query = mutableMapOf<String, String>()
                for (key in uri.queryParameterNames) {
                    // For a repeated key getQueryParameter returns the first value, so later
                    // duplicates are dropped.
                    query[key] = uri.getQueryParameter(key)!!
                }
                return URLCommand(action, params, query, uri.fragment)
            }

            /**
             * Parse the given URI as a URL command (e.g. `app://settings/addons`) and return a [URLCommand] object.
             * If the URI is not a URL command, return null.
             */
            @JvmStatic
            fun fromUri(uri: Uri?): URLCommand? {
                if (uri == null) {
                    return null
                }
                if (uri.scheme == null) {
                    LOG.warning("URL %s has no scheme", uri)
                    return null
                }
                // Uri.port is -1 when no port is given, so any explicit port rejects the URI.
                if (uri.port != -1) {
                    LOG.warning("URL %s has port ${uri.port}", uri)
                    return null
                }

                val fixed = forceAllPartsToBeInPath(uri)
                LOG.debug("Trying to resolve URL %s", fixed)
                val command = getCommandFromAppLink(fixed)
                if (command != null) {
                    return command
                }

                // Otherwise a wrapped command is looked for in the original URI, in the form that
                // createIntentForCommand produces.
                val hierarchicalUri = convertToHierarchicalUri(uri)

                val cmd = hierarchicalUri.getQueryParameter("_cmd")
                if (cmd == null) {
                    LOG.warning("URL %s is not a valid command", uri)
                    return null
                }

                // Only one level of wrapping is undone: the _cmd value must itself be an app URI,
                // or null is returned.
                val parsed = Uri.parse(cmd)
                val toParse = forceAllPartsToBeInPath(parsed)
                return getCommandFromAppLink(toParse)
            }
        }
    }
}
