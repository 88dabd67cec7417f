/*
 * Hooks the window policy's key-queueing step so that volume up and down become cursor moves while
 * the input method is shown and cursor control is on. For each volume event, handle decides
 * whether to consume it. A first down injects one DPAD key at once and arms a Runnable that
 * injects again after the long-press delay and then every repeat interval. The matching up cancels
 * that Runnable through stop. heldKey and repeat are the shared state, so only one key drives a
 * move at a time, and a consumed event gets result 0, which skips the original method.
 */
package com.evroro.custom.xposed

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import com.evroro.custom.onXposedFailure

/**
 * While the input method is shown and cursor control is on, volume up / down move the cursor
 * right / left by injected DPAD keys; a held key repeats the move.
 */
class CursorControlController {
    /**
     * Main-looper handler; the repeat Runnable is posted and removed through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Key code of the volume key whose down started the current move, or 0 when none is held; ups
     * and repeats of other keys are not consumed.
     */
    private var heldKey = 0
    private var repeat: Runnable? = null

    fun install(lpparam: PackageHookParam) {
        runCatching {
            XposedHelpers.hookMethod(
                "com.android.server.policy.PhoneWindowManager", lpparam.classLoader, "interceptKeyBeforeQueueing",
                KeyEvent::class.java, Int::class.javaPrimitiveType!!,
                object : Hooker() {
                    override fun beforeHookedMethod(param: HookParam) {
                        val event = param.args[0] as? KeyEvent ?: return
                        // Only a consumed event gets a result; every other event reaches the
                        // original method unchanged.
                        if (handle(event, param.thisObject)) param.result = 0
                    }
                })
            XposedBridge.log("EvroRoCustom: hooked PhoneWindowManager.interceptKeyBeforeQueueing (cursor control)")
        }.onXposedFailure("install cursor control")
    }

    private fun handle(event: KeyEvent, policy: Any?): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> KeyEvent.KEYCODE_DPAD_RIGHT
            KeyEvent.KEYCODE_VOLUME_DOWN -> KeyEvent.KEYCODE_DPAD_LEFT
            else -> return false
        }
        when (event.action) {
            KeyEvent.ACTION_UP -> {
                // An up of a key that started no move (cursor control off, input method hidden, or
                // the other volume key) passes through to normal volume handling.
                if (heldKey != event.keyCode) return false
                stop()
                return true
            }
            KeyEvent.ACTION_DOWN -> Unit
            else -> return false
        }
        // System key repeats are swallowed only for the held key; the move repeats on its own
        // timer, not on these events.
        if (event.repeatCount > 0) return heldKey == event.keyCode
        val settings = SettingsReader.load()
        // Settings are read on every first down, so a change applies from the next press.
        if (!settings.cursorControlEnabled || !LegacyImeCursorHook.imeShown) return false
        // Prefers the policy's own mContext field and falls back to the system context when the
        // read fails or yields no Context.
        val context = runCatching { XposedHelpers.getObjectField(policy, "mContext") as? Context }.getOrNull()
            ?: ContextResolver.systemContext()
        // Clears a timer left by the other volume key, so the newest down takes over.
        stop()
        heldKey = event.keyCode
        // One step happens at the down itself; for instance, a 400 ms delay and a 50 ms interval
        // give steps at 0, 400, 450, 500 ms and on until the up.
        inject(context, direction)
        // Both values come bounded by the constants of CursorLongPressAction.kt (AppSettings.fromJson).
        val interval = settings.cursorRepeatIntervalMs
        // Reposts itself after each injection, so it runs until stop removes it.
        repeat = object : Runnable {
            override fun run() {
                inject(context, direction)
                handler.postDelayed(this, interval)
            }
        }.also { handler.postDelayed(it, settings.cursorLongPressMs) }
        return true
    }

    private fun stop() {
        repeat?.let(handler::removeCallbacks)
        repeat = null
        heldKey = 0
    }

    /** InputManager.injectInputEvent is hidden, so it is called through reflection. */
    private fun inject(context: Context?, keyCode: Int) {
        runCatching {
            val inputManager = context?.getSystemService(InputManager::class.java) ?: error("no InputManager")
            val method = InputManager::class.java.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
            val now = SystemClock.uptimeMillis()
            // A down followed by an up with the same timestamps forms one complete virtual key
            // press.
            for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val key = KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD)
                method.invoke(inputManager, key, 0) // INJECT_INPUT_EVENT_MODE_ASYNC
            }
            XposedBridge.log("EvroRoCustom: cursor key $keyCode injected")
        }.onXposedFailure("inject cursor key $keyCode")
    }
}
