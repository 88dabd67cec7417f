/*
 * Presses the camera app's shutter in response to a broadcast, by touching the shutter view inside
 * this process. install registers a receiver for ACTION_PRESS and ACTION_PING and schedules
 * several lookups of the shutter view. A lookup scans the decor views of the activities held by
 * ActivityThread, first by resource id and then by resource entry name. On a press, the work moves
 * to the main looper, the cached view is checked again, and a synthetic down/up touch goes to its
 * centre through the root view, unless that point lies inside the switch button. The installed
 * flag and the cached shutterView are shared by these steps.
 */
package com.evroro.custom.xposed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.evroro.custom.onXposedFailure

object CameraShutterBridge {

    private const val TAG = "EvroRoCustom"

    private const val SHUTTER_ID_NAME = "shutter_button"
    // Touches that would land on the front/rear switch button are refused.
    private const val SWITCH_ID_NAME = "switch_camera_button"
    /**
     * Both resource ids are looked up in this package.
     */
    private const val CAMERA_PACKAGE = "com.oplus.camera"

    // How long the synthetic touch stays down before lift-off.
    private const val TAP_HOLD_MS = 60L

    /**
     * Makes install run once per process; later calls return before registering anything.
     */
    @Volatile
    private var installed = false

    /**
     * Cached shutter view. refreshShutterView replaces it, and ensureShutter clears it once the
     * view is detached.
     */
    @Volatile
    private var shutterView: View? = null

    /**
     * All view lookups and touch dispatch go through this main-looper handler, because views must
     * be used on their UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun install(context: Context, classLoader: ClassLoader) {
        if (installed) return
        installed = true

        // After the receiver, lookups are scheduled at 0.5, 1.5, 4 and 9 seconds, since the camera
        // UI may not exist yet when install runs.
        registerReceiver(context)
        // Retry resolving the shutter view a few times after install.
        listOf(500L, 1500L, 4000L, 9000L).forEach { delay ->
            handler.postDelayed({ refreshShutterView() }, delay)
        }

        XposedBridge.log("$TAG: installed camera touch bridge")
    }

    private fun refreshShutterView() {
        val found = findShutterView()
        // Compares by identity, so only a different instance replaces the cache and is logged; a
        // null result keeps the old view.
        if (found != null && found !== shutterView) {
            shutterView = found
            XposedBridge.log("$TAG: camera shutter view resolved -> $found")
        }
    }

    /**
     * Finds shutter_button by resource id, falling back to a scan of the view tree's entry names.
     */
    private fun findShutterView(): View? {
        // getIdentifier returns 0 when the name is unknown, which skips that decor view; the first
        // decor view that holds the view wins.
        onXposedFailure(runCatching {
            collectDecorViews().firstNotNullOfOrNull { decor ->
                val resId = decor.resources.getIdentifier(SHUTTER_ID_NAME, "id", CAMERA_PACKAGE)
                if (resId == 0) null else decor.findViewById<View>(resId)
            }
        }, "find camera view by id $SHUTTER_ID_NAME").getOrNull()?.let { return it }

        // Fallback: walk the whole view tree and compare resource entry names.
        return onXposedFailure(runCatching {
            // Checks every view's entry name. A lookup that throws for an id without an entry
            // counts as no match, and the first match is kept even though the walk keeps going.
            collectDecorViews().firstNotNullOfOrNull { decor ->
                var result: View? = null
                forEachChild(decor) { child ->
                    if (result == null && child.id != 0) {
                        val entry = runCatching { child.resources.getResourceEntryName(child.id) }.getOrNull()
                        if (entry == SHUTTER_ID_NAME) result = child
                    }
                }
                result
            }
        }, "find camera view by scan $SHUTTER_ID_NAME").getOrNull()
    }

    /**
     * Collects the decor views of all activities tracked in ActivityThread.mActivities.
     */
    private fun collectDecorViews(): List<View> = buildList {
        // Reads the mActivities map and each record's activity field by reflection. A record that
        // fails is skipped, and a failure in the outer steps keeps whatever decor views were added
        // before it.
        onXposedFailure(runCatching {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
                ?: return@runCatching
            val activitiesField = activityThreadClass.getDeclaredField("mActivities").apply {
                isAccessible = true
            }
            val activities = activitiesField.get(activityThread) as? Map<*, *> ?: return@runCatching
            for (record in activities.values) {
                val activity = runCatching {
                    record!!.javaClass.getDeclaredField("activity").apply { isAccessible = true }
                        .get(record) as? Activity
                }.getOrNull() ?: continue
                activity.window?.decorView?.let { add(it) }
            }
        }, "collect camera decor views")
    }

    /**
     * Depth-first: each view is visited before its children, in child index order.
     */
    private fun forEachChild(view: View, visit: (View) -> Unit) {
        visit(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) forEachChild(view.getChildAt(i), visit)
        }
    }

    private fun registerReceiver(context: Context) {
        runCatching {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // A null intent or action ends onReceive; actions other than the two
                    // registered ones are ignored.
                    when (intent?.action ?: return) {
                        ACTION_PRESS -> pressShutter()
                        ACTION_PING -> {
                            // Heartbeat confirming the hook is active in the camera process.
                            XposedBridge.log("$TAG: camera ping received (module active)")
                        }
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(ACTION_PRESS)
                addAction(ACTION_PING)
            }
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. A registration failure
            // is only logged, and the view lookups scheduled by install run anyway.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            XposedBridge.log("$TAG: camera shutter broadcast receiver registered")
        }.exceptionOrNull()?.let {
            XposedBridge.log("$TAG: camera receiver registration failed: ${it.message}")
        }
    }

    private fun pressShutter() {
        // Posting moves the lookup and the touch onto the main looper after onReceive returns.
        handler.post {
            val view = ensureShutter() ?: return@post
            sendTouch(view)
        }
    }

    private fun ensureShutter(): View? {
        // The cache is reused only while the view is attached. A detached view, such as one from a
        // recreated activity, is dropped and looked up again; if none is found, the press is
        // skipped.
        shutterView?.takeIf { it.isAttachedToWindow }?.let { return it }
        shutterView = null
        refreshShutterView()
        return shutterView.also {
            if (it == null) XposedBridge.log("$TAG: shutter view not available yet")
        }
    }

    /**
     * Dispatches a down/up touch sequence at the shutter's screen centre through its root view,
     * rather than calling performClick().
     */
    private fun sendTouch(view: View) {
        val decor = rootDecorOf(view)

        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // The centre comes from the on-screen location plus half the size; for example, location
        // (400, 2000) with size 200×200 gives (500, 2100).
        val x = loc[0] + view.width / 2f
        val y = loc[1] + view.height / 2f

        // The test uses the same screen coordinates as the touch, so a shutter centre that lies
        // over the switch button is never pressed.
        if (isInsideSwitchButton(decor, x, y)) {
            XposedBridge.log("$TAG: refusing camera touch at ($x, $y): inside $SWITCH_ID_NAME")
            return
        }

        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(
            downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0
        )
        // Dispatching at the root sends the event through the normal view hierarchy, as a real
        // touch would. The event is recycled right after, since it is not needed once dispatch
        // returns.
        decor.dispatchTouchEvent(down)
        down.recycle()
        XposedBridge.log("$TAG: camera touch down at (${x.toInt()}, ${y.toInt()})")

        // Lift the touch after a short hold.
        handler.postDelayed({
            // The UP reuses downTime and the same point, so views treat it as the end of the same
            // gesture; it fires TAP_HOLD_MS after the DOWN.
            onXposedFailure(runCatching {
                val upTime = SystemClock.uptimeMillis()
                val up = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0)
                decor.dispatchTouchEvent(up)
                up.recycle()
                XposedBridge.log("$TAG: camera touch up sent")
            }, "camera touch up")
        }, TAP_HOLD_MS)
    }

    /**
     * Inclusive bounds on both axes, taken from the switch button's on-screen position and size. A
     * missing or hidden button, or any exception, gives false, which lets the touch go ahead.
     */
    private fun isInsideSwitchButton(decor: View, x: Float, y: Float): Boolean = onXposedFailure(runCatching {
        val switchId = decor.resources.getIdentifier(SWITCH_ID_NAME, "id", CAMERA_PACKAGE)
        val switchView = if (switchId == 0) null else decor.findViewById<View>(switchId)
        if (switchView == null || !switchView.isShown) return@runCatching false
        val location = IntArray(2)
        switchView.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        x in left.toFloat()..(left + switchView.width).toFloat() &&
                y in top.toFloat()..(top + switchView.height).toFloat()
    }, "camera switch-button bounds").getOrDefault(false)

    /**
     * Climbs parents while they are Views and returns the last one, which is the top of the
     * window's view hierarchy.
     */
    private fun rootDecorOf(view: View): View {
        var current = view
        while (true) {
            val parent = current.parent
            if (parent !is View) return current
            current = parent
        }
    }

    /**
     * The action strings that a sender must use to reach the receiver registered in install.
     */
    const val ACTION_PRESS = "com.evroro.custom.action.CAMERA_PRESS"
    const val ACTION_PING = "com.evroro.custom.action.CAMERA_PING"
}
