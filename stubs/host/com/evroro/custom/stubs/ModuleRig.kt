// Stand-in for the phone that runs the module: system_server, camera and shortcuts app in one process, one hook path's ROM classes shown.
package com.evroro.custom.stubs

import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import com.android.server.policy.InputKeyEventNotifyService
import com.android.server.policy.PhoneWindowManager
import com.android.server.policy.StrategyActionButtonKeyLaunchApp
import com.android.server.policy.StrategyEvroRo
import com.coloros.shortcuts.ShortcutRunner
import com.evroro.custom.xposed.RawInputEventReader
import com.evroro.custom.xposed.SettingsReader
import com.oplus.camera.CameraActivity
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.lang.reflect.Modifier
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

class ModuleRig(val path: String, settingsJson: String? = null) {
  val framework = XposedFramework()
  val app = framework.app
  val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
  private val looper = shadowOf(Looper.getMainLooper())
  private val sideKeyTargets = mapOf(
    "lingxi" to StrategyEvroRo().interceptor,
    "service" to InputKeyEventNotifyService(),
    "oplus" to StrategyActionButtonKeyLaunchApp(app),
    "phone" to PhoneWindowManager(),
  )
  private val timeline = mutableListOf<String>()
  private var seen = emptySet<String>()
  private var logsSeen = 0
  private var raw: RandomAccessFile? = null
  private var t0 = 0L

  init {
    INITIAL.forEach { (field, value) -> field.set(null, value) }
    CameraActivity.touches.clear()
    ShortcutRunner.runs.clear()
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    settingsJson?.let(::settings)
    if (path == "raw") {
      val fifo = File.createTempFile("event", null).apply { delete(); deleteOnExit() }
      ProcessBuilder("mkfifo", fifo.path).start().waitFor()
      RawInputEventReader.devicePath = fifo.path
      raw = RandomAccessFile(fifo, "rw") // "rw": open needs no reader
    }
    val visible = if (path == "raw") emptySet() else setOf(path, "phone")
    val hidden = sideKeyTargets.filterKeys { it !in visible }.values.map { it.javaClass.name }
    val systemServerLoader = object : ClassLoader(javaClass.classLoader) {
      override fun loadClass(name: String, resolve: Boolean): Class<*> =
        if (name in hidden) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
    }
    framework.start(systemServerLoader, CameraActivity.PACKAGE, "com.coloros.shortcuts")
  }

  /** Writes [json] where the module reads its settings. */
  fun settings(json: String) = framework.getRemotePreferences(SettingsReader.GROUP).edit().putString(SettingsReader.KEY, json).commit()

  /** Runs the steps (syntax in [ModuleHost], MS from now) and 3 s more; returns their report. */
  fun keys(steps: String): String {
    timeline.clear()
    t0 = SystemClock.uptimeMillis()
    for ((what, at) in steps.split(',').filter(String::isNotBlank).map { it.trim().split('@') }.sortedBy { it[1].toLong() }) {
      runTo(at.toLong())
      timeline += "%6d ms  %s: %s".format(now(), what, step(what))
    }
    runTo(now() + 3000)
    return timeline.joinToString("\n")
  }

  private fun step(what: String): String {
    when {
      what == "misplace" -> camera.misplaceShutter()
      what.startsWith("fg=") -> shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(what.drop(3), System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED) // queries exclude their end
      what.startsWith("ime=") -> {
        val imms = Class.forName("com.android.server.inputmethod.InputMethodManagerService")
        val method = imms.declaredMethods.first { it.name == "setImeWindowStatus" }
        runCatching { framework.call(method, null, null, if (what == "ime=on") 3 else 0, 0) }
      }
      else -> {
        val code = what.substringBefore(':', "side").let { KEYS[it] ?: it.toInt() }
        return when (what.substringAfter(':')) {
          "down" -> key(code, true)
          "up" -> key(code, false)
          "press" -> key(code, true) + "; " + key(code, false)
          else -> error("unknown step '$what'")
        }
      }
    }
    return "done"
  }

  /** Feeds a key event as this path's ROM would; says what became of it. */
  private fun key(code: Int, down: Boolean): String {
    if (path == "raw") return writeRaw(code, down)
    val now = SystemClock.uptimeMillis()
    val event = KeyEvent(now, now, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0)
    val target = sideKeyTargets.getValue(if (code in 670..672) path else "phone")
    val args: Array<Any?> = when {
      target is PhoneWindowManager -> arrayOf(event, 0x20000000) // FLAG_INTERACTIVE
      path == "lingxi" -> arrayOf(event, 0, down, false, true)
      path == "service" -> arrayOf(event, down, code, 0, true)
      else -> arrayOf(event, code, 0, down, true)
    }
    val method = target.javaClass.declaredMethods.first { it.name.endsWith("nterceptKeyBeforeQueueing") }
    runCatching { framework.call(method, target, *args) }
    return if (framework.reachedOriginal) "passed to the ROM" else "consumed"
  }

  /** Writes a key and a sync input_event; runs what the reader posts (waiting up to 1 s). */
  private fun writeRaw(code: Int, down: Boolean): String {
    // Holds two 24-byte 64-bit input_event records: an EV_KEY record and an all-zero sync record.
    // Both timestamps stay zero here, whereas the kernel stamps every event it delivers.
    val records = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
      .putShort(16, 1).putShort(18, code.toShort()).putInt(20, if (down) 1 else 0)
    raw!!.write(records.array())
    repeat(500) { if (looper.isIdle) Thread.sleep(2) }
    looper.idle()
    return "written"
  }

  private fun runTo(ms: Long) {
    if (ms > now()) looper.idleFor(Duration.ofMillis(ms - now()))
    looper.idle()
    flush()
  }

  private fun now() = SystemClock.uptimeMillis() - t0

  private fun flush() {
    synchronized(framework.logs) {
      framework.logs.drop(logsSeen).forEach { timeline += "  module  $it" }
      logsSeen = framework.logs.size
    }
    val shadowApp = shadowOf(app)
    generateSequence { shadowApp.nextStartedActivity }.forEach { timeline += "  system  activity started: ${it.toInsecureString()}" }
    val audio = app.getSystemService(AudioManager::class.java)!!
    val events = mapOf(
      "broadcast" to shadowApp.broadcastIntents,
      "media key" to shadowOf(audio).dispatchedMediaKeyEvents.map { it.keyCode },
      "camera" to CameraActivity.touches,
      "shortcuts app" to ShortcutRunner.runs,
    ).flatMap { (kind, items) -> items.mapIndexed { i, item -> "$kind #${i + 1}: $item" } }
    val state = listOf(
      "torch on: " + runCatching { shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0") }.getOrDefault(false),
      "ringer mode: ${audio.ringerMode}",
      "last vibration: ${shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds} ms",
      "interruption filter: ${app.getSystemService(NotificationManager::class.java)!!.currentInterruptionFilter}",
      "toasts: ${ShadowToast.shownToastCount()}, last: ${ShadowToast.getTextOfLatestToast()}",
    ) + events
    (state - seen).forEach { timeline += "  system  $it" }
    seen = state.toSet()
  }

  companion object {
    private val KEYS = mapOf("side" to 672, "single" to 670, "double" to 671, "volup" to 24, "voldown" to 25)

    /** The module's singletons as first loaded; each rig starts from them. */
    private val INITIAL = listOf("SideKeyModule", "CameraShutterBridge", "ContextResolver", "ShortcutsHook", "LegacyImeCursorHook")
      .flatMap { Class.forName("com.evroro.custom.xposed.$it").declaredFields.filterNot { f -> Modifier.isFinal(f.modifiers) } }
      .map { it.apply { isAccessible = true } to it.get(null) }
  }
}
