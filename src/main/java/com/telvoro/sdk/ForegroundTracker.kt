/*
 * Watches the activity lifecycle to track the current activity and a weak set of started
 * activities. Starts and resumes add to the set and stops remove from it. Emptying the set calls
 * onBackground, and refilling it after the first launch runs the registered listeners. Until any
 * activity has been seen, foreground state falls back to process importance.
 */
package com.telvoro.sdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

/** Tracks which activity is current and calls [onBackground] when no activity is started any more. */
internal class ForegroundTracker(private val onBackground: () -> Unit) : Application.ActivityLifecycleCallbacks {
    @Volatile
    var currentActivity: Activity? = null
        private set

    /**
     * With weak keys, an activity that is never stopped is not kept alive by this set. Touch it
     * only under its own lock.
     */
    private val startedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    private val foregroundListeners = ArrayList<() -> Unit>()

    /** Whether any activity is started. Before any lifecycle callback has fired, falls back to
     *  process importance. */
    fun isForeground(): Boolean =
        if (seenAny) synchronized(startedActivities) { startedActivities.isNotEmpty() } else processLooksForeground()

    /** Registers a callback fired when an activity starts after none was started. Returns whether
     *  it was added. */
    fun addForegroundListener(l: () -> Unit): Boolean =
        synchronized(foregroundListeners) { foregroundListeners.add(l) }

    /** Process importance is visible or higher; true when it can't be read. */
    private fun processLooksForeground(): Boolean = try {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    } catch (e: Exception) {
        true
    }

    /**
     * Stays false until the first start or resume, so the process-importance fallback is used only
     * before then.
     */
    @Volatile private var seenAny = false

    /** Returns true iff this is a 0→1 started-activity edge other than the very first one. */
    private fun markStarted(activity: Activity): Boolean {
        var wasEmpty: Boolean
        synchronized(startedActivities) {
            wasEmpty = startedActivities.isEmpty()
            // A resume after a start finds the activity already present, so only the first add can
            // report an edge.
            if (!startedActivities.add(activity)) return false // duplicate, ignore
        }
        val firstEver = !seenAny
        seenAny = true
        // For example, an empty set at app launch gives false because firstEver is true, while an
        // empty set after backgrounding gives true.
        return wasEmpty && !firstEver
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        if (markStarted(activity) && activity !is TelvoRoFullscreenActivity) {
            // Snapshot under lock, invoke outside it. The SDK's own fullscreen activity is skipped.
            val ls = synchronized(foregroundListeners) { foregroundListeners.toList() }
            for (l in ls) l()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        // Adds the activity here too, in case its start was not seen. The result is ignored, so
        // listeners fire only from onActivityStarted.
        markStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        var empty: Boolean
        synchronized(startedActivities) {
            startedActivities.remove(activity)
            empty = startedActivities.isEmpty()
        }
        // Runs on every stop that leaves the set empty, including a stop of the SDK's own
        // fullscreen activity.
        if (empty) onBackground()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
