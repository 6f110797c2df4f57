/*
 * Sends bridge error messages to the server through the shared error-reporting instance, set up
 * with the installation key and widget ID on construction.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import com.fentario.OBSDK.Errors.OBErrorReporting

internal class OutbrainErrorReporter(context: Context, installationKey: String, widgetId: String) : BridgeWidget.ErrorReporter {

    init {
        OBErrorReporting.init(context.applicationContext, installationKey)
        OBErrorReporting.getInstance().setWidgetId(widgetId)
    }

    override fun report(message: String) {
        // Empty messages are dropped.
        if (message.isNotEmpty()) {
            OBErrorReporting.getInstance().reportErrorToServer(message)
        }
    }
}
