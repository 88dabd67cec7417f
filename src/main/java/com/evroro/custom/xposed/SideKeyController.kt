/*
 * Turns side-key downs and ups into gestures or Morse sequences, and lets a volume key pressed
 * during a hold run a combination. In SIMPLE mode, a down arms a long-press timer and an up arms a
 * single-tap timer. A second down before the single-tap timer fires cancels it and makes the next
 * up a double tap. In MORSE mode, each up appends a dot or dash by hold length and re-arms a rest
 * timer that then looks up the sequence. keyDown drops repeated downs and stray ups, cancel resets
 * all state and timers, and a combination sets combinationUsed so that the release runs no
 * gesture.
 */
package com.evroro.custom.xposed

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.evroro.custom.model.AppProfile
import com.evroro.custom.model.AppSettings
import com.evroro.custom.model.Gesture
import com.evroro.custom.model.OperationMode

/**
 * Turns side-key downs and ups into gestures (SIMPLE) or Morse sequences (MORSE), and runs the
 * side-key combinations of the volume keys. All timers run on the main looper.
 */
class SideKeyController {
    private val handler = Handler(Looper.getMainLooper())

    private var keyDown = false
    /**
     * Settings seen at key down; combinations read these, not the settings passed at the up.
     */
    private var downSettings: AppSettings? = null
    private var combinationUsed = false
    /**
     * Volume keys whose down ran a combination; their repeats and their up are consumed, and the
     * up removes the entry.
     */
    private val consumedAuxKeys = mutableSetOf<Int>()

    /**
     * Profile captured at the first down of a press; a double tap reuses it because the second
     * down returns before recapturing.
     */
    private var profile: AppProfile? = null
    private var longRunnable: Runnable? = null
    private var longTriggered = false
    private var singleRunnable: Runnable? = null
    /**
     * Set when a second down lands inside the single-tap window; the next up dispatches DOUBLE.
     */
    private var secondPress = false

    private val morse = StringBuilder()
    /**
     * Uptime of the last Morse down; the up measures the hold against it.
     */
    private var morseDownAt = 0L
    private var morseRunnable: Runnable? = null

    fun onDown(settings: AppSettings, executor: ActionExecutor, interactive: Boolean) {
        // A second down without an up is ignored, so the timers armed by the first one stay.
        if (keyDown) return
        keyDown = true
        downSettings = settings
        combinationUsed = false
        when (settings.operationMode) {
            OperationMode.SIMPLE -> {
                longTriggered = false
                val pendingSingle = singleRunnable
                if (pendingSingle != null) {
                    // A second press inside the double-tap window: its release is a double tap.
                    handler.removeCallbacks(pendingSingle)
                    singleRunnable = null
                    secondPress = true
                    return
                }
                // The profile is captured at key down, like the LingXi path does.
                profile = SideKeyModule.findForegroundProfile(settings)
                // Fires LONG_PRESS_MS after the down unless the up or a combination removes it;
                // longTriggered then makes the up do nothing.
                longRunnable = Runnable {
                    longRunnable = null
                    longTriggered = true
                    XposedBridge.log("EvroRoCustom: long press")
                    SideKeyModule.dispatchGesture(Gesture.LONG, settings, profile, executor, interactive)
                }.also { handler.postDelayed(it, LONG_PRESS_MS) }
            }
            OperationMode.MORSE -> {
                // A new down stops the rest timer, so presses less than MORSE_REST_MS apart join
                // one sequence.
                morseRunnable?.let(handler::removeCallbacks)
                morseRunnable = null
                morseDownAt = SystemClock.uptimeMillis()
            }
            OperationMode.DISABLED -> Unit
        }
    }

    fun onUp(settings: AppSettings, executor: ActionExecutor, interactive: Boolean) {
        if (!keyDown) return
        keyDown = false
        // Releasing within 500 ms removes the pending long press.
        longRunnable?.let(handler::removeCallbacks)
        longRunnable = null
        // secondPress is cleared too, and the pending single was already removed at that down, so
        // a combination during the second press ends the press with no gesture.
        if (combinationUsed) {
            // A combination ran while the key was held, so the release runs no gesture.
            combinationUsed = false
            secondPress = false
            return
        }
        when (settings.operationMode) {
            OperationMode.SIMPLE -> when {
                secondPress -> {
                    secondPress = false
                    XposedBridge.log("EvroRoCustom: double press")
                    SideKeyModule.dispatchGesture(Gesture.DOUBLE, settings, profile, executor, interactive)
                }
                longTriggered -> longTriggered = false
                else -> singleRunnable = Runnable {
                    singleRunnable = null
                    XposedBridge.log("EvroRoCustom: single press")
                    SideKeyModule.dispatchGesture(Gesture.SINGLE, settings, profile, executor, interactive)
                }.also { handler.postDelayed(it, DOUBLE_TAP_WINDOW_MS) }
            }
            OperationMode.MORSE -> {
                // A hold of 500 ms or more is a dash: held 120 ms gives '.', held 650 ms gives
                // '-'.
                morse.append(if (SystemClock.uptimeMillis() - morseDownAt >= LONG_PRESS_MS) '-' else '.')
                // Stored so that the next down can remove it; with no down for 800 ms, the
                // sequence is finished.
                morseRunnable = Runnable {
                    morseRunnable = null
                    finishMorse(settings, executor, interactive)
                }.also { handler.postDelayed(it, MORSE_REST_MS) }
            }
            OperationMode.DISABLED -> Unit
        }
    }

    fun cancel() {
        listOfNotNull(longRunnable, singleRunnable, morseRunnable).forEach(handler::removeCallbacks)
        longRunnable = null
        singleRunnable = null
        morseRunnable = null
        keyDown = false
        downSettings = null
        combinationUsed = false
        longTriggered = false
        secondPress = false
        morse.setLength(0)
        consumedAuxKeys.clear()
    }

    /**
     * Volume up / down pressed while the side key is held runs its combination and returns true;
     * the matching up is consumed too. Every other key returns false.
     */
    fun onAuxiliaryKeyEvent(event: KeyEvent, executor: ActionExecutor): Boolean {
        val code = event.keyCode
        if (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        when (event.action) {
            // An up is consumed only when its down ran a combination; remove reports whether the
            // key was there.
            KeyEvent.ACTION_UP -> return consumedAuxKeys.remove(code)
            KeyEvent.ACTION_DOWN -> Unit
            else -> return false
        }
        if (event.repeatCount > 0) return code in consumedAuxKeys
        val settings = downSettings
        // Combinations apply only while the side key is held.
        if (!keyDown || settings == null) return false
        val choice = if (code == KeyEvent.KEYCODE_VOLUME_UP) settings.volumeUpCombination else settings.volumeDownCombination
        // When the executor reports that nothing ran, the volume key passes through unchanged.
        if (!executor.runCombination(choice)) return false
        consumedAuxKeys += code
        combinationUsed = true
        // A combination during the hold also stops the pending long press.
        longRunnable?.let(handler::removeCallbacks)
        longRunnable = null
        return true
    }

    private fun finishMorse(settings: AppSettings, executor: ActionExecutor, interactive: Boolean) {
        val sequence = morse.toString()
        morse.setLength(0)
        // An empty sequence runs no action and shows no toast.
        if (sequence.isEmpty()) return
        // The first binding with an exactly equal string wins, so a duplicate sequence later in
        // the list never runs.
        val binding = settings.morseBindings.firstOrNull { it.sequence == sequence }
        if (binding == null) {
            XposedBridge.log("EvroRoCustom: unknown morse sequence $sequence")
            executor.toast(settings.unknownMorseToast)
            return
        }
        XposedBridge.log("EvroRoCustom: morse $sequence -> ${binding.action}")
        // Vibration is on when either the binding or the global setting enables it.
        executor.execute(
            binding.action, binding.custom, settings, interactive, binding.wakeScreen,
            binding.vibrationEnabled || settings.vibrationEnabled
        )
    }

    private companion object {
        const val LONG_PRESS_MS = 500L
        const val DOUBLE_TAP_WINDOW_MS = 300L
        const val MORSE_REST_MS = 800L
    }
}
