/*
 * Runs the Xposed module end to end through ModuleRig. Most tests write settings JSON, replay a
 * timed key script and inspect the returned text report. Many read it through states(), which
 * takes the last torch, interruption filter and ringer mode values from the report's system lines.
 * The tests cover each hook path, app profiles, Morse input, volume combinations, IME cursor
 * control, the camera shutter and shortcut runs. They also cover disabled settings, SettingsReader
 * and ContextResolver's skipping of the "android" package.
 */
package com.evroro.custom.xposed

import android.app.Application
import android.view.KeyEvent
import com.evroro.custom.model.ActionType
import com.evroro.custom.model.AppSettings
import com.evroro.custom.model.MorseBinding
import com.evroro.custom.stubs.ModuleRig
import io.github.libxposed.service.XposedServiceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XposedEntry under the framework stand-in (ModuleRig); each report holds the steps, module log and system changes. */
@RunWith(RobolectricTestRunner::class)
class SideKeyModuleTest {
    /**
     * The closing brace is left off, so callers can append more fields before closing the object
     * themselves.
     */
    private val gestures = """{"singleAction":"FLASHLIGHT","doubleAction":"DND","longAction":"RING_MODE""""
    /**
     * This is a single press at 0–80 ms and a double press at 1000–1180 ms. It ends with a hold
     * from 3000 to 4000 ms, which is meant as the long press.
     */
    private val pressDoubleLong = "down@0,up@80,down@1000,up@1060,down@1120,up@1180,down@3000,up@4000"

    /** The last torch, interruption filter and ringer mode states in a report. */
    private fun states(report: String) = listOf("torch on", "interruption filter", "ringer mode")
        .map { name -> report.lines().last { "system  $name: " in it }.substringAfter("$name: ") }

    /**
     * Each missing part fails with the whole report in the message, so the failing run can be read
     * directly.
     */
    private fun String.has(vararg parts: String) = parts.forEach { assertTrue("'$it' missing from\n$this", it in this) }

    /** Single, double and long press ran FLASHLIGHT, DND and RING_MODE once each. */
    private fun assertGestures(path: String, steps: String) {
        // A fresh rig per call resets the module's singletons and the recorded camera touches and
        // shortcut runs, so paths don't leak into each other.
        val report = ModuleRig(path, "$gestures}").keys(steps)
        // states() takes the last value of each kind, so the expected values are what FLASHLIGHT,
        // DND and RING_MODE leave after running once.
        assertEquals(report, listOf("true", "2", "0"), states(report))
    }

    @Test fun phoneWindowManagerPath() = assertGestures("phone", pressDoubleLong)

    @Test fun lingXiServicePath() = assertGestures("service", pressDoubleLong)

    @Test fun oplusStrategyPath() = assertGestures("oplus", pressDoubleLong)

    @Test fun rawInputPath() = assertGestures("raw", pressDoubleLong)

    /** The ROM confirms taps with 670 / 671; a confirmation right after a long press is dropped. */
    @Test fun lingXiInterceptorPath() =
        assertGestures("lingxi", "press@0,single:press@300,press@1000,press@1100,double:press@1400,down@3000,up@5000,single:press@5100")

    @Test
    fun profileOverridesOnlyInFrontNoneBlocksAndAppScopedActionIsRefusedGlobally() {
        // At 100 ms the game profile maps the single press to RING_MODE. Its double press at
        // 1000/1100 maps to NONE, which blocks DND, so the filter must stay at 1. After the camera
        // comes to the front, the long press resolves to the global CAMERA_SHUTTER, which must not
        // run, so no camera line may appear.
        val report = ModuleRig("phone", """{"singleAction":"FLASHLIGHT","doubleAction":"DND","longAction":"CAMERA_SHUTTER",
            "appProfiles":[{"packageName":"com.example.game","singleAction":"RING_MODE","doubleAction":"NONE"}]}""")
            .keys("fg=com.example.game@0,press@100,press@1000,press@1100,fg=com.oplus.camera@2000,press@2100,down@3000,up@4000")
        assertEquals(report, listOf("true", "1", "0"), states(report))
        assertFalse(report, "camera #" in report)
    }

    @Test
    fun morseSequenceRunsItsBindingAndUnknownOneShowsTheToast() {
        // The script is ".-" (a press at 0, then a hold from 300 to 1000 ms), bound to DND, which
        // explains the filter value 2. The lone press at 3000 has no binding and must produce the
        // toast.
        val report = ModuleRig("phone", """{"operationMode":"MORSE","unknownMorseToast":"no such sequence",
            "morseBindings":[{"sequence":".-","action":"DND"}]}""").keys("press@0,down@300,up@1000,press@3000")
        assertEquals("2", states(report)[1])
        report.has("toasts: 1, last: no such sequence")
    }

    @Test
    fun volumeKeyWhileSideKeyHeldRunsMediaActionAndReleaseRunsNoGesture() {
        // Both volume presses fall while the side key is held from 0 to 900 ms. The release at 900
        // must trigger none of FLASHLIGHT, DND or RING_MODE, so the three states keep their
        // values.
        val report = ModuleRig("phone", """$gestures,"volumeUpCombination":"MEDIA_NEXT","volumeDownCombination":"MEDIA_PREVIOUS"}""")
            .keys("down@0,volup:press@100,voldown:press@200,up@900")
        report.has("volup:press: consumed; consumed", "media key #1: ${KeyEvent.KEYCODE_MEDIA_NEXT}", "media key #3: ${KeyEvent.KEYCODE_MEDIA_PREVIOUS}")
        assertEquals(report, listOf("false", "1", "2"), states(report))
    }

    @Test
    fun cursorControlMovesTheCursorWhileTheImeIsShown() {
        val rig = ModuleRig("phone", """{"cursorControlEnabled":true}""")
        // Volume keys become cursor keys only while the IME is shown. Once ime=off at 300 ms,
        // volume up reaches the ROM again.
        rig.keys("ime=on@0,volup:press@100,voldown:press@200,ime=off@300,volup:press@400").has(
            "100 ms  volup:press: consumed; consumed", "cursor key ${KeyEvent.KEYCODE_DPAD_RIGHT} injected",
            "200 ms  voldown:press: consumed; consumed", "cursor key ${KeyEvent.KEYCODE_DPAD_LEFT} injected",
            "400 ms  volup:press: passed to the ROM",
        )
        // The same rig and module instance are reused, so turning the setting off must take effect
        // without restarting the module.
        rig.settings("""{"cursorControlEnabled":false}""")
        rig.keys("ime=on@0,volup:press@100").has("volup:press: passed to the ROM")
    }

    @Test
    fun cameraPressTouchesTheShutterButNeverTheSwitch() {
        // Each press touches the shutter with a down and an up (#1, #2). After misplace puts the
        // shutter onto the switch, the second press must touch nothing, so no #3 may appear.
        val report = ModuleRig("phone", """{"appProfiles":[{"packageName":"com.oplus.camera","singleAction":"CAMERA_SHUTTER"}]}""")
            .keys("fg=com.oplus.camera@0,press@100,misplace@1000,press@1100")
        report.has("camera #1: shutter_button ACTION_DOWN", "camera #2: shutter_button ACTION_UP")
        assertFalse(report, "camera #3" in report)
    }

    @Test
    fun shortcutAndCommonActionReachTheShortcutsAppRunner() {
        // Each custom object sets only the field its action needs; the remaining
        // CustomActionSettings fields come from defaults.
        ModuleRig("phone", """{"singleAction":"SHORTCUT","singleCustom":{"shortcutId":"42"},
            "doubleAction":"COMMON_ACTION","doubleCustom":{"commonAction":"WECHAT_SCAN"}}""").keys("press@0,press@1000,press@1100")
            .has("shortcuts app #1: shortcut 42", "shortcuts app #2: common action WECHAT_SCAN")
    }

    @Test
    fun disabledSettingsLetTheKeyThroughToTheRom() {
        val rig = ModuleRig("phone")
        // Both ways of switching the module off are checked on one rig, each with the same gesture
        // script.
        for (json in listOf("""$gestures,"enabled":false}""", """$gestures,"operationMode":"DISABLED"}""")) {
            rig.settings(json)
            val report = rig.keys(pressDoubleLong)
            report.has("passed to the ROM")
            // No step may be consumed, and none of the state values that the gestures would
            // produce may appear.
            listOf("consumed", "torch on: true", "interruption filter: 2", "ringer mode: 0").forEach { assertFalse(report, it in report) }
        }
    }

    @Test
    fun settingsReaderLoadsWhatTheAppPersistedAndDefaultsOnUnreadableText() {
        // bindService also binds XposedServiceHelper. The finally block unbinds it so later tests
        // start without a service.
        val prefs = ModuleRig("phone").framework.bindService().getRemotePreferences(SettingsReader.GROUP)
        try {
            val settings = AppSettings(longAction = ActionType.DND, morseBindings = listOf(MorseBinding("-.", ActionType.OPEN_CAMERA)))
            prefs.edit().putString(SettingsReader.KEY, settings.toJson()).commit()
            assertEquals(settings, SettingsReader.load())
            // Unparsable stored text must fall back to AppSettings() instead of propagating
            // fromJson's exception.
            prefs.edit().putString(SettingsReader.KEY, "{not json").commit()
            assertEquals(AppSettings(), SettingsReader.load())
        } finally {
            XposedServiceHelper.bind(null)
        }
    }

    /** In system_server the initial application is the "android" package: no application context then. */
    @Test
    fun applicationContextSkipsTheAndroidPackage() {
        // Reaches ActivityThread's private mInitialApplication by reflection to install a fake
        // application reporting the "android" package. The original is restored in finally so
        // other tests keep Robolectric's application.
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val field = thread.javaClass.getDeclaredField("mInitialApplication").apply { isAccessible = true }
        val app = field.get(thread)
        field.set(thread, object : Application() { override fun getPackageName() = "android" })
        try { assertNull(ContextResolver.applicationContext()) } finally { field.set(thread, app) }
    }
}
