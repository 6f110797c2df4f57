/*
 * Mutable widget flags and titles; subtitle is a plain field for Java callers.
 */
package tv.melsadex.sdk.internal

class WidgetState {
  var title: String? = null
  @JvmField var subtitle: String? = null
  var ready: Boolean = false
  var loaded: Boolean = false
  var visible: Boolean = false
  var expanded: Boolean = false

  companion object
}
