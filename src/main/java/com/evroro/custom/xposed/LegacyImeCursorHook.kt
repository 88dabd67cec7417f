/*
 * Keeps a process-wide flag of whether the input method window is shown, which the cursor
 * controller reads before it consumes volume keys. install hooks the service's window-status call
 * once. Before each call it sets imeShown from the visibility argument, and the original call
 * still runs because no result is set. The flag stays false until the first status report arrives.
 */
package com.evroro.custom.xposed

import android.os.IBinder
import com.evroro.custom.onXposedFailure

/**
 * Tracks whether the input method window is shown, from the visibility bits that the IME reports
 * to InputMethodManagerService.setImeWindowStatus(IBinder, int vis, int backDisposition).
 */
object LegacyImeCursorHook {
    private const val SERVICE_CLASS = "com.android.server.inputmethod.InputMethodManagerService"
    // InputMethodService.IME_VISIBLE
    private const val IME_VISIBLE = 0x2

    /**
     * Volatile so that a value written inside the hook is seen by readers on other threads.
     */
    @Volatile
    var imeShown = false
        private set

    /**
     * Set before the hook attempt, so later calls return at once even when that attempt failed.
     */
    private var installed = false

    fun install() {
        if (installed) return
        installed = true
        runCatching {
            // Tries the thread's context loader first, then the module's own loader; the first one
            // that resolves the service class is used.
            val loaders = listOfNotNull(Thread.currentThread().contextClassLoader, LegacyImeCursorHook::class.java.classLoader)
            val cls = loaders.firstNotNullOfOrNull { runCatching { XposedHelpers.findClass(SERVICE_CLASS, it) }.getOrNull() }
                ?: throw ClassNotFoundException(SERVICE_CLASS)
            XposedHelpers.hookMethod(
                cls, "setImeWindowStatus",
                IBinder::class.java, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!,
                object : Hooker() {
                    override fun beforeHookedMethod(param: HookParam) {
                        val vis = param.args[1] as? Int ?: return
                        // Only the visible bit counts: vis 0x3 gives shown, 0x1 gives hidden.
                        val shown = vis and IME_VISIBLE != 0
                        // Logs only changes, but the flag is written on every report.
                        if (shown != imeShown) XposedBridge.log("EvroRoCustom: IME window shown=$shown")
                        imeShown = shown
                    }
                })
            XposedBridge.log("EvroRoCustom: hooked InputMethodManagerService.setImeWindowStatus")
        }.onXposedFailure("hook IME window status")
    }
}
