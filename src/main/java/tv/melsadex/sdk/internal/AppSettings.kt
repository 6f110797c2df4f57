/*
 * Gives every feed widget the shared bridge setup: default configurators, launcher, click reporter
 * and a URL builder made from this context. It also holds two process-wide values: the bridge
 * params string and a weakly held height delegate that all widgets share.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import android.view.ViewGroup
import com.fentario.OBSDK.SFWebView.SFWebViewHeightDelegate
import java.lang.ref.WeakReference

/**
 * Base of the feed widgets: a bridge widget whose floor price and integration type the placement sets after
 * construction, and which follows the host's configuration, dark mode and scrolling.
 */
abstract class AppSettings(
    context: Context,
    errorReporter: ErrorReporter,
) : BridgeWidget(
    context = context,
    webViewConfigurator = DefaultWebViewConfigurator,
    browserLauncher = DefaultBrowserLauncher,
    clickReporter = DefaultClickReporter,
    errorReporter = errorReporter,
    urlBuilder = DefaultUrlBuilder(AppSourceProvider(context), ContextInfoProvider(context), AppInfoProvider()),
) {
    /**
     * Subclasses read these through their config when the bridge URL is built, so a value takes
     * effect only if set before the load; a null floor price leaves the pbf parameter out.
     */
    var floorPrice: Int? = null
    var integrationType: String = "direct"

    /** The host's configuration changed (rotation, size): the widget lays out again. */
    abstract fun onConfigurationChanged()

    abstract fun setDarkMode(darkMode: Boolean)

    /** The scrolling [viewGroup] that holds this widget moved: the page gets the widget's visible span. */
    abstract fun handleScroll(viewGroup: ViewGroup)

    companion object {
        @Volatile
        private var heightDelegate: WeakReference<SFWebViewHeightDelegate>? = null

        /** The bridge params the last page sent; every later bridge load passes them back. */
        @Volatile
        @JvmStatic
        var bridgeParamString: String? = null

        @JvmStatic
        fun setHeightDelegateWeakReference(delegate: SFWebViewHeightDelegate) {
            // The last delegate set replaces any earlier one for all widgets; because it is held
            // weakly, heightDelegate returns null once it is collected.
            heightDelegate = WeakReference(delegate)
        }

        internal fun heightDelegate(): SFWebViewHeightDelegate? = heightDelegate?.get()
    }
}
