package cz.dorvezo.browser

/** The package-level name under which GuiUrlCommandServiceImpl uses the result type. */
typealias ExternalLinkHandlingResult = UrlCommandService.ExternalLinkHandlingResult
