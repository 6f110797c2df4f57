package tv.melsadex.sdk.internal

/**
 * Marks the object a bridge widget registers as the page's "ReactNativeWebView" JavaScript interface.
 */
interface BridgeInterface
