/*
 * Shows a caller-supplied view in a full-screen, edge-to-edge activity and reports its lifecycle
 * back to that caller. showPlacement stores the callback in a shared concurrent map under a fresh
 * id and starts the activity with that id as an extra. onCreate looks up the callback, adds its
 * view to the container and passes it an ActivityCallback whose onReady closes the activity. If no
 * callback or view is found, the activity finishes at once. The map entry is removed in onDestroy,
 * and back presses are swallowed, so closing goes through onReady.
 */
package tv.melsadex.sdk.combinedsdk.adplacement

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import tv.melsadex.sdk.android.R

class InterstitialFullScreenActivity : AppCompatActivity() {

  private val placementId: Int by lazy {
    // Falls back to -1 when the extra is missing. Counter ids start at 1, so -1 matches no
    // callback and onCreate finishes.
    intent.getIntExtra("intent_interstitial_placement_id", -1)
  }
  private lateinit var container: View
  private lateinit var statusBarScrim: View
  /**
   * Makes dismiss run once, so onWillDismiss and onDismissed are not repeated if onReady is called
   * again.
   */
  private var dismissed = false

  interface PlacementCallback {
    fun onWillPresent()

    fun onPresented()

    fun getWebView(): View?

    fun onActivityReady(activityCallback: ActivityCallback)

    fun onActivityStarted()

    fun onDismissed()

    fun onWillDismiss()
  }

  interface ActivityCallback {
    fun onReady()
  }

  companion object {
    private val placementIdCounter: AtomicInteger = AtomicInteger(0)
    private val placements = ConcurrentHashMap<Int, PlacementCallback>()

    fun showPlacement(context: Context, callback: PlacementCallback): Int {
      // incrementAndGet from 0 makes the first id 1 and keeps ids distinct across concurrent
      // callers.
      val placementId = placementIdCounter.incrementAndGet()
      placements[placementId] = callback

      val intent =
          Intent(context, InterstitialFullScreenActivity::class.java).apply {
            putExtra("intent_interstitial_placement_id", placementId)
            // The context passed in may not be an Activity, and starting an activity from such a
            // context needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
      context.startActivity(intent)
      return placementId
    }
  }

  /** Sizes the status-bar scrim to the height of the status-bar inset. */
  private fun applyStatusBarInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(statusBarScrim) { view, windowInsets ->
      val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
      // For example, a 24px status-bar top inset gives the scrim a height of 24px. The insets are
      // returned unconsumed.
      view.updateLayoutParams<ConstraintLayout.LayoutParams> { height = insets.top }
      windowInsets
    }
  }

  /**
   * Draws the window edge-to-edge with transparent system bars and overlays a dark fade scrim on
   * the status-bar area.
   */
  private fun configureSystemBars() {
    // Content now draws behind the transparent bars, so the scrim provides contrast for the light
    // icons.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    WindowInsetsControllerCompat(window, window.decorView).apply {
      // Light status-bar icons over the dark scrim.
      isAppearanceLightStatusBars = false
    }
    statusBarScrim.background =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x40000000, 0x00000000),
        )
  }

  private fun dismiss(callback: PlacementCallback) {
    if (dismissed) return
    dismissed = true
    callback.onWillDismiss()
    callback.onDismissed()
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Requests a fade animation when the activity opens.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.melsadex_interstitial_fullscreen_activity)
    container = findViewById<View>(R.id.interstitial_container)!!
    statusBarScrim = findViewById<View>(R.id.interstitial_status_bar_scrim)!!
    configureSystemBars()
    applyStatusBarInsets()

    val callback = placements[placementId]
    if (callback == null) {
      finish()
      return
    }

    callback.onWillPresent()
    val adView = callback.getWebView()

    if (adView != null) {
      (container as FrameLayout).addView(adView)
      callback.onPresented()
      callback.onActivityReady(
          object : ActivityCallback {
            override fun onReady() {
              // onReady may be called from any thread, so dismiss, its callbacks and finish run on
              // the main thread.
              runOnUiThread { dismiss(callback) }
            }
          }
      )
      onBackPressedDispatcher.addCallback(
          this,
          object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
              // Back presses are consumed while the interstitial is shown.
            }
          },
      )
    } else {
      // There is no view to show. onDestroy still removes the map entry.
      finish()
      return
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    (container as? FrameLayout)?.let { frameLayout -> frameLayout.removeAllViews() }
    placements.remove(placementId)
  }

  override fun onStart() {
    super.onStart()
    // Notifies the callback on every start, including a return from the background.
    val callback = placements[placementId]
    if (callback != null) {
      callback.onActivityStarted()
    }
  }
}
