// Stand-in for the phone that runs the module (used by ModuleHost and by tests): system_server,
// the camera and the shortcuts app in one Robolectric process, XposedEntry loaded by
// XposedFramework, the ROM classes of one hook path visible, keys fed at given times and what the
// system did recorded.
package com.evroro.custom.stubs

import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.InputDevice
import android.view.KeyEvent
import com.android.server.policy.InputKeyEventNotifyService
import com.android.server.policy.StrategyActionButtonKeyLaunchApp
import com.android.server.policy.StrategyEvroRo
import com.coloros.shortcuts.ShortcutRunner
import com.evroro.custom.xposed.RawInputEventReader
import com.evroro.custom.xposed.SettingsReader
import com.oplus.camera.CameraActivity
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

/**
 * XposedEntry loaded for one hook [path] (see [ModuleHost]) with [settingsJson] in the remote
 * preferences, the camera stand-in started. For tests: `ModuleRig("phone", json).apply { keys("down@0,up@80") }`,
 * then read [timeline] (or [framework]'s logs, [CameraActivity.touches], [ShortcutRunner.runs]).
 */
class ModuleRig(val path: String, settingsJson: String? = null) {
    /** The module's log lines and what the system did, each "  MS ms  source  text". */
    val timeline = mutableListOf<String>()
    val framework = XposedFramework(onLog = { note("module", it) })
    val app = framework.app
    var interactive = true
    lateinit var camera: CameraActivity
    private var t0 = Long.MAX_VALUE // set once the module is up; notes before that read 0 ms
    private val looper = shadowOf(Looper.getMainLooper())
    private val lingxi = StrategyEvroRo().interceptor
    private val service = InputKeyEventNotifyService()
    private val oplus = StrategyActionButtonKeyLaunchApp(app)
    private val pwm = newPhoneWindowManager()
    private val downAt = mutableMapOf<Int, Long>()
    private val last = mutableMapOf<String, Any?>()
    private var raw: OutputStream? = null
    private var devicePath = ""

    init {
        require(path in VISIBLE) { "module.path must be one of ${VISIBLE.keys}" }
        resetModuleSingletons()
        CameraActivity.touches.clear()
        ShortcutRunner.runs.clear()
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics()
            .also { Shadow.extract<ShadowCameraCharacteristics>(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true) })
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        settingsJson?.let(::settings)
        if (path == "raw") {
            devicePath = Files.createTempDirectory("module-host").also { it.toFile().deleteOnExit() }.resolve("event2").toString()
            if (ProcessBuilder("mkfifo", devicePath).start().waitFor() != 0) File(devicePath).createNewFile()
            File(devicePath).deleteOnExit()
            RawInputEventReader.devicePath = devicePath
        }
        framework.load()
        val hidden = ROM - VISIBLE.getValue(path)
        framework.systemServerStarting(object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name in hidden) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        })
        camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        framework.packageReady(CameraActivity.PACKAGE)
        framework.packageReady("com.coloros.shortcuts")
        looper.idle(); observe()
        t0 = SystemClock.uptimeMillis()
    }

    fun settings(json: String) = framework.getRemotePreferences(SettingsReader.GROUP).edit().putString(SettingsReader.KEY, json).commit()

    /** Runs the steps (syntax in [ModuleHost]); MS counts from this rig's start. */
    fun keys(steps: String) {
        val parsed = steps.split(',').map(String::trim).filter(String::isNotEmpty)
            .map { it.substringBeforeLast('@') to (it.substringAfterLast('@', "").toLongOrNull() ?: error("step '$it' needs @MS")) }
            .sortedBy { it.second }
        parsed.forEach { (what, at) -> runTo(at); step(what) }
        if (parsed.lastOrNull()?.first != "end") runTo((parsed.lastOrNull()?.second ?: now()) + 3000)
    }

    fun step(what: String) {
        when {
            what == "end" -> Unit
            what == "misplace" -> camera.misplaceShutter().also { note("camera", "shutter moved onto the switch") }
            what.startsWith("fg=") -> shadowOf(app.getSystemService(UsageStatsManager::class.java))
                .addEvent(what.drop(3), System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED).also { note("system", "foreground: ${what.drop(3)}") }
            what.startsWith("screen=") -> interactive = (what == "screen=on")
            what.startsWith("ime=") -> runCatching { // InputMethodManagerService learns that the IME window is shown / hidden
                framework.call(framework.method(Class.forName(IMMS), "setImeWindowStatus"), allocate(Class.forName(IMMS)), null, if (what == "ime=on") 3 else 0, 0)
            }.also { note("system", "IME window ${what.drop(4)}") }
            else -> {
                val code = what.substringBefore(':', "side").let { KEYS[it] ?: it.toInt() }
                when (what.substringAfter(':')) {
                    "down" -> key(code, true)
                    "up" -> key(code, false)
                    "press" -> { key(code, true); key(code, false) }
                    else -> error("unknown step '$what'")
                }
            }
        }
        runTo(now())
    }

    /**
     * Feeds one key event now, as the ROM of this path would: 670..672 through the path's side-key
     * method (PhoneWindowManager on "phone"), other keys through PhoneWindowManager, all keys into the device file on "raw".
     */
    fun key(code: Int, down: Boolean) {
        val time = SystemClock.uptimeMillis()
        if (down) downAt[code] = time
        val event = KeyEvent(downAt[code] ?: time, time, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0, 0, 2, 0, 0, InputDevice.SOURCE_KEYBOARD)
        val label = "${KEYS.entries.firstOrNull { it.value == code }?.key ?: code} ${if (down) "down" else "up"}"
        if (path == "raw") return writeRaw(code, down, time).also { note("key", "$label -> $devicePath") }
        val side = code in 670..672 && path != "phone"
        val (self, args) = when {
            side && path == "lingxi" -> lingxi to arrayOf<Any?>(event, 0, down, false, interactive)
            side && path == "service" -> service to arrayOf<Any?>(event, down, code, 0, interactive)
            side -> oplus to arrayOf<Any?>(event, code, 0, down, interactive)
            else -> pwm to arrayOf<Any?>(event, if (interactive) 0x20000000 else 0) // PhoneWindowManager's FLAG_INTERACTIVE
        }
        val method = framework.method(self.javaClass, if (self === oplus) "actionInterceptKeyBeforeQueueing" else "interceptKeyBeforeQueueing")
        val result = runCatching { framework.call(method, self, *args) }
        note("key", "$label -> ${self.javaClass.name.substringAfterLast('.')}: " + (if (framework.reachedOriginal) "passed to the ROM" else "consumed") +
            (result.exceptionOrNull()?.let { " (original threw ${it.javaClass.simpleName})" } ?: ", returns ${result.getOrNull()}"))
    }

    /** Advances the clock to [ms] in 10 ms slices, noting what the system does on the way. */
    fun runTo(ms: Long) {
        while (now() < ms) { looper.idleFor(Duration.ofMillis(minOf(10L, ms - now()))); observe() }
        looper.idle(); observe()
    }

    fun report(): String {
        raw?.close()
        runTo(now())
        return (timeline + listOf("== path $path, hooked: " + framework.hooks.keys.joinToString { "${it.declaringClass.name}.${it.name}" },
            "== torch ${last["torch"]}, ringer mode ${last["ringer mode"]}, interruption filter ${last["interruption filter"]}, " +
                "toasts ${ShadowToast.shownToastCount()}, camera touches ${CameraActivity.touches.size}")).joinToString("\n")
    }

    private fun now() = SystemClock.uptimeMillis() - t0

    private fun note(source: String, text: String) = synchronized(timeline) { timeline += "%6d ms  %-8s %s".format(now().coerceAtLeast(0), source, text) }

    private fun observe() {
        val ctx = shadowOf(app)
        generateSequence { ctx.nextStartedActivity }.forEach { note("system", "activity started: ${describe(it)}") }
        generateSequence { ctx.nextStartedService }.forEach { note("system", "service started: ${describe(it)}") }
        mapOf("broadcast" to ctx.broadcastIntents.map(::describe), "camera" to CameraActivity.touches, "shortcut" to ShortcutRunner.runs).forEach { (name, list) ->
            list.drop(last[name] as Int? ?: 0).forEach { note(if (name == "broadcast") "system" else name, if (name == "broadcast") "broadcast: $it" else it) }
            last[name] = list.size
        }
        val audio = app.getSystemService(AudioManager::class.java)!!
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        mapOf(
            "toast" to ShadowToast.shownToastCount().takeIf { it > 0 }?.let { "#$it|\"${ShadowToast.getTextOfLatestToast()}\"" },
            "vibration" to vibrator.vibrationAttributesFromLastVibration?.let { "${System.identityHashCode(it)}|${vibrator.milliseconds} ms" },
            "torch" to runCatching { shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0") }.getOrDefault(false),
            "ringer mode" to audio.ringerMode,
            "interruption filter" to app.getSystemService(NotificationManager::class.java)!!.currentInterruptionFilter,
            "media keys" to shadowOf(audio).dispatchedMediaKeyEvents.map { "${KeyEvent.keyCodeToString(it.keyCode)} ${if (it.action == 0) "down" else "up"}" },
            "wake lock" to ShadowPowerManager.getLatestWakeLock()?.let { "${System.identityHashCode(it)}|${it.tag} held=${it.isHeld}" },
        ).forEach { (name, value) ->
            if (name in last && last[name] != value) note("system", "$name: ${value.toString().substringAfter('|')}")
            last[name] = value
        }
    }

    private fun describe(i: Intent) = listOfNotNull(i.action, i.dataString, i.`package`?.let { "pkg=$it" }, i.component?.flattenToShortString(),
        i.categories?.let { "cat=$it" }, i.extras?.let { e -> e.keySet().joinToString(prefix = "extras={", postfix = "}") { "$it=${e.get(it)}" } }).joinToString(" ")

    private fun writeRaw(code: Int, down: Boolean, time: Long) {
        val out = raw ?: FutureTask { FileOutputStream(devicePath) as OutputStream }.also { thread(isDaemon = true) { it.run() } }
            .runCatching { get(2, TimeUnit.SECONDS) }.onFailure { note("key", "nobody reads $devicePath") }.getOrNull()?.also { raw = it } ?: return
        val buf = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
        listOf(Triple(1, code, if (down) 1 else 0), Triple(0, 0, 0)).forEach { (type, c, value) ->
            buf.putLong(time / 1000).putLong(time % 1000 * 1000).putShort(type.toShort()).putShort(c.toShort()).putInt(value)
        }
        out.write(buf.array()); out.flush()
        repeat(250) { if (!looper.isIdle) return; Thread.sleep(2) }
    }

    private fun newPhoneWindowManager(): Any = Class.forName(PWM).let { cls ->
        runCatching { cls.getDeclaredConstructor().newInstance() }.getOrElse { allocate(cls) }
            .also { cls.getDeclaredField("mContext").apply { isAccessible = true }.set(it, app) }
    }

    /** An instance of a system service class without running its constructor. */
    private fun allocate(cls: Class<*>): Any {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, cls)
    }

    /** The module's singletons keep install flags, caches and LingXi state; a new rig in the same sandbox starts clean. */
    private fun resetModuleSingletons() = listOf("SideKeyModule", "CameraShutterBridge", "ContextResolver", "ShortcutsHook", "LegacyImeCursorHook")
        .flatMap { Class.forName("com.evroro.custom.xposed.$it").declaredFields.filter { f -> Modifier.isStatic(f.modifiers) && !Modifier.isFinal(f.modifiers) && f.name in RESET } }
        .forEach { it.isAccessible = true; it.set(null, RESET[it.name]) }

    companion object {
        const val PWM = "com.android.server.policy.PhoneWindowManager"
        const val IMMS = "com.android.server.inputmethod.InputMethodManagerService"
        private const val POLICY = "com.android.server.policy."
        val ROM = setOf("${POLICY}StrategyEvroRo\$1", "${POLICY}InputKeyEventNotifyService", "${POLICY}StrategyActionButtonKeyLaunchApp", PWM)
        val VISIBLE = mapOf(
            "lingxi" to setOf("${POLICY}StrategyEvroRo\$1", PWM), "service" to setOf("${POLICY}InputKeyEventNotifyService", PWM),
            "oplus" to setOf("${POLICY}StrategyActionButtonKeyLaunchApp", PWM), "phone" to setOf(PWM), "raw" to emptySet(),
        )
        private val RESET = mapOf("installed" to false, "cached" to null, "cachedSystemContext" to null, "shutterView" to null, "imeShown" to false,
            "lingXiLongRunnable" to null, "lingXiLongTriggered" to false, "lingXiSuppressConfirmsUntil" to 0L, "lingXiActiveProfile" to null)
        val KEYS = mapOf("side" to 672, "single" to 670, "double" to 671, "volup" to KeyEvent.KEYCODE_VOLUME_UP, "voldown" to KeyEvent.KEYCODE_VOLUME_DOWN)
    }
}
