/*
 * Tests AppSettings' JSON conversion through three cases. A fully populated object must survive
 * toJson and fromJson unchanged. Absent fields must take the constructor defaults, with
 * out-of-range cursor timings clamped. Text that is not a settings object must make fromJson
 * throw.
 */
package com.evroro.custom.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AppSettingsTest {
    private val custom = CustomActionSettings("sc1", "com.a", "com.a.Main", "act", "u://x", "echo", CommonAction.ALIPAY_SCAN)

    @Test
    fun jsonRoundTripKeepsEveryField() {
        // The three custom slots hold copies that differ in shortcutId or commonAction, so
        // swapping the single, double and long values during conversion would break equality.
        val settings = AppSettings(
            enabled = false, operationMode = OperationMode.MORSE,
            singleAction = ActionType.OPEN_APP, singleCustom = custom, singleWakeScreen = true, singleVibrationEnabled = true,
            doubleAction = ActionType.FLASHLIGHT, doubleCustom = custom.copy(shortcutId = "2"), doubleWakeScreen = true,
            doubleVibrationEnabled = true, longAction = ActionType.SHELL_COMMAND, longCustom = custom.copy(commonAction = null),
            longWakeScreen = true, longVibrationEnabled = true, vibrationEnabled = true, unknownMorseToast = "??",
            morseBindings = listOf(MorseBinding(".-", ActionType.DND, custom, wakeScreen = true, vibrationEnabled = true)),
            volumeUpCombination = SideKeyCombinationAction.MEDIA_NEXT, volumeDownCombination = SideKeyCombinationAction.MEDIA_PAUSE,
            cursorControlEnabled = true, cursorLongPressMs = 300, cursorRepeatIntervalMs = 50,
            appProfiles = listOf(AppProfile("com.oplus.camera", "Camera", false, ActionType.CAMERA_SHUTTER, custom, null, custom, ActionType.NONE))
        )
        assertEquals(settings, AppSettings.fromJson(settings.toJson()))
    }

    @Test
    fun missingFieldsTakeDefaultsAndCursorValuesAreBounded() {
        // 99999 ms is expected to clamp down to MAX_CURSOR_LONG_PRESS_MS and 1 ms up to
        // MIN_CURSOR_REPEAT_INTERVAL_MS. Every other field must equal its AppSettings() default.
        assertEquals(
            AppSettings(operationMode = OperationMode.DISABLED, cursorLongPressMs = MAX_CURSOR_LONG_PRESS_MS, cursorRepeatIntervalMs = MIN_CURSOR_REPEAT_INTERVAL_MS),
            AppSettings.fromJson("""{"operationMode":"DISABLED","cursorLongPressMs":99999,"cursorRepeatIntervalMs":1}""")
        )
    }

    @Test
    fun malformedOrForeignFilesAreRefused() {
        // The inputs are, in order: non-JSON text, a JSON array, an object with no settings key,
        // and a known key holding an unknown enum name. Any Exception subtype satisfies
        // assertThrows.
        listOf("not json", "[1,2]", """{"name":"other"}""", """{"singleAction":"LAUNCH_ROCKET"}""").forEach { text ->
            assertThrows(Exception::class.java) { AppSettings.fromJson(text) }
        }
    }
}
