/*
 * Polls a view's on-screen share on the main thread while it is attached to a window. start
 * registers for attach events and begins at once if the view is already attached. Each tick
 * reports a sample and reposts itself every intervalMs until detach or stop.
 */
package com.telvoro.sdk

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.telvoro.sdk.core.ViewabilityTracker

/**
 * While a rendered unit is attached to a window, samples how much of it is on-screen on a fixed
 * tick and reports it to [onSample] together with the sample time and whether the app is in the
 * foreground.
 *
 * Sampling is clock-driven via [SystemClock.uptimeMillis] (monotonic -> immune to wall-clock
 * jumps); the foreground state is read from [TelvoRo.isAppInForeground].
 *
 * Not on-screen => 0 visible: not shown (itself or an ancestor not `VISIBLE`, or detached), its
 * window not visible, `alpha` < 0.1, or no visible global rect.
 *
 * Lifecycle: call [stop] when the surface is permanently gone; detach only pauses sampling, which
 * resumes on re-attach.
 */
internal class VisibilitySampler(
  private val view: View,
  private val intervalMs: Long = 200,
  private val onSample: (nowMs: Long, visiblePercent: Int, appResumed: Boolean) -> Unit,
) : View.OnAttachStateChangeListener {

  /**
   * The main looper keeps ticks, and therefore the view reads, on the UI thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Stops repeated attach events from posting a second tick loop.
   */
  private var running = false
  /**
   * Reused on every tick so that sampling does not allocate.
   */
  private val rect = Rect()

  fun start() {
    // The listener is added before the attach check, so a view that attaches later still starts
    // sampling.
    view.addOnAttachStateChangeListener(this)
    if (view.isAttachedToWindow) begin()
  }

  /** Permanent lifecycle end: the unit is *gone* (detached / replaced), not just paused. */
  fun stop() {
    view.removeOnAttachStateChangeListener(this)
    end()
  }

  private fun begin() {
    if (running) return
    running = true
    // The first sample runs as soon as the looper reaches it; with the default 200 ms, later
    // samples come about five times per second.
    handler.post(tick)
  }

  private fun end() {
    running = false
    // removeCallbacks drops a pending tick; the running check in run covers a tick that is already
    // executing.
    handler.removeCallbacks(tick)
  }

  override fun onViewAttachedToWindow(v: View) = begin()
  override fun onViewDetachedFromWindow(v: View) = end()

  private val tick = object : Runnable {
    override fun run() {
      if (!running) return
      onSample(SystemClock.uptimeMillis(), visiblePercent(), TelvoRo.isAppInForeground())
      handler.postDelayed(this, intervalMs)
    }
  }

  /** 0–100 of the view currently on-screen. */
  fun visiblePercent(): Int {
    if (!view.isShown || view.windowVisibility != View.VISIBLE || view.alpha < 0.1f) return 0
    if (!view.getGlobalVisibleRect(rect)) return 0
    // Passes the view's full size and its clipped on-screen size; the percentage itself comes from
    // ViewabilityTracker.
    return ViewabilityTracker.visiblePercent(view.width, view.height, rect.width(), rect.height())
  }
}
