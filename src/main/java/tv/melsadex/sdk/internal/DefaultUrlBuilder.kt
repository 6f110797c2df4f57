/*
 * Combines three small providers of app, device and SDK facts with a widget's URL params to build
 * the bridge page URL. The result is a base, then the page path, then encoded query parameters in
 * a fixed order, then the custom params appended as they are.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import android.net.Uri
import android.os.Build

/** The host app's package, sent as the widget's app source. */
class AppSourceProvider(private val context: Context) {
    val appPackage: String get() = context.packageName
}

/** Device facts the page lays out for: language, screen density and OS version. */
class ContextInfoProvider(private val context: Context) {
    val language: String get() = context.resources.configuration.locales[0].language
    val density: Float get() = context.resources.displayMetrics.density
    /**
     * A null release string becomes empty, and the URL builder then leaves it out.
     */
    val osVersion: String get() = Build.VERSION.RELEASE ?: ""
}

/** The SDK's own version and platform. */
class AppInfoProvider {
    val sdkVersion: String get() = "6.2.1"
    val platform: String get() = "android"
}

/**
 * Builds the bridge page URL: [WidgetUrlParams.bridgeEndpoint] (the "OB.BridgeEndpoint" preference) replaces the
 * default bridge folder when set; the path and the widget's parameters follow, then the raw custom query params.
 */
internal class DefaultUrlBuilder(
    private val appSource: AppSourceProvider,
    private val contextInfo: ContextInfoProvider,
    private val appInfo: AppInfoProvider,
) : BridgeUrlBuilder {

    override fun build(params: WidgetUrlParams): String {
        // A null endpoint and an empty endpoint both fall back to the default folder.
        val base = params.bridgeEndpoint?.takeIf { it.isNotEmpty() } ?: DEFAULT_BRIDGE_FOLDER
        // Trailing slashes are trimmed before one is added, so a base ending in "//" and the path
        // "index.html" join with a single slash.
        val builder = Uri.parse(base.trimEnd('/') + "/" + params.bridgePath).buildUpon()
        fun put(key: String, value: Any?) {
            // Only null values and empty strings are skipped; false is sent as "false" and 0 as
            // "0".
            if (value != null && value.toString().isNotEmpty()) builder.appendQueryParameter(key, value.toString())
        }
        put("permalink", params.articleUrl)
        put("widgetId", params.widgetId)
        put("idx", params.widgetIndex)
        put("installationKey", params.installationKey)
        put("userId", params.userId)
        put("darkMode", params.darkMode)
        put("extid", params.extId)
        put("extSecondaryId", params.extSecondaryId)
        put("pubImpId", params.pubImpId)
        // Widget-level bridge params win, and the global ones apply only when the widget's are
        // null; an empty widget value is chosen and then skipped, so neither is sent.
        put("bridgeParams", params.bridgeParams ?: params.globalBridgeParams)
        // Enum names are sent in lower case here and for widgetEvents, so EventsMode.ALL becomes
        // "all".
        put("urlType", params.urlType.name.lowercase())
        put("lang", params.lang ?: contextInfo.language)
        put("psub", params.psub)
        put("news", params.news)
        put("newsFrom", params.newsFrom)
        put("t", params.tParam)
        // This flag and the explore-more and test-display flags are sent as "true" only when set,
        // and are omitted otherwise.
        if (params.overrideOrganicRef) put("overrideOrganicRef", true)
        put("widgetEvents", params.widgetEventsMode.name.lowercase())
        if (params.isExploreMoreWidget) put("exploreMore", true)
        put("pbf", params.floorPrice)
        put("unitFormat", params.unitFormat)
        put("integrationType", params.integrationType)
        if (ExploreMoreHelper.testDisplay) put("testDisplay", true)
        put("appBundle", appSource.appPackage)
        put("density", contextInfo.density)
        put("osVersion", contextInfo.osVersion)
        put("sdkVersion", appInfo.sdkVersion)
        put("platform", appInfo.platform)
        val url = builder.build().toString()
        val custom = params.customQueryParams?.trim('&')
        // The SDK version and platform are always present, so the URL already has a query and "&"
        // joins correctly. Custom params are stripped of outer "&" and appended unencoded, so
        // "&a=1&" adds "&a=1".
        return if (custom.isNullOrEmpty()) url else "$url&$custom"
    }

    companion object {
        const val DEFAULT_BRIDGE_FOLDER = "https://widgets.fentario.com/reactNativeBridge/"
    }
}
