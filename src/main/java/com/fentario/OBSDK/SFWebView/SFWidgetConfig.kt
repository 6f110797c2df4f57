/*
 * Holds the settings for one web view widget, and a ready-made sample instance for tests.
 */
package com.fentario.OBSDK.SFWebView

data class SFWidgetConfig(
    val url: String,
    val widgetId: String,
    val widgetIndex: Int,
    val installationKey: String,
    val userId: String?,
    val darkMode: Boolean,
    val extId: String?,
    val extSecondaryId: String?,
    val OBPubImp: String?
) {
    companion object {
        /**
         * Sample uses widget index 0, dark mode off, and null for the user id, both external ids
         * and OBPubImp.
         */
        val TEST = SFWidgetConfig("https://demo.example/", "MB_1", 0, "INSTALLATION_KEY", null, false, null, null, null)
    }
}
