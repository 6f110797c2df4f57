package tv.melsadex.sdk.internal

/**
 * Opens a URL outside the widget: [ContextInitializer.initialize] is called with the context and the URL.
 */
typealias BrowserLauncher = ContextInitializer
