/*
 * Intercepts a hardware side key inside the system server and turns its presses into single,
 * double and long gestures that run configured actions. install tries the hooks in a fixed order:
 * the LingXi hooks first, then the Oplus strategy hook only if no LingXi hook took, then a
 * PhoneWindowManager hook whose side-key handling is enabled only when neither earlier path took,
 * and a raw input reader as the last resort. Every hooked event reloads settings, cancels pending
 * work when the feature is off, drives SideKeyController or this object's own LingXi timer state,
 * and consumes the key by setting the hook result. Gestures use the foreground app's profile
 * before the global settings.
 */
package com.evroro.custom.xposed

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import com.evroro.custom.model.ActionType
import com.evroro.custom.model.AppProfile
import com.evroro.custom.model.AppSettings
import com.evroro.custom.model.Gesture
import com.evroro.custom.model.OperationMode
import com.evroro.custom.model.SIDE_KEY_CODE
import com.evroro.custom.onXposedFailure
import java.lang.reflect.Method

object SideKeyModule {
  /**
   * Makes install run once: a second call returns before any hook is added again.
   */
  private var installed = false
  /**
   * Runs the LingXi long-press runnable on the main looper; handleLingXiEvent and
   * cancelLingXiPending remove it with removeCallbacks.
   */
  private val lingXiHandler = Handler(Looper.getMainLooper())
  private var lingXiLongRunnable: Runnable? = null
  /**
   * Set when the long-press runnable fires and cleared at the next side-key down; a release reads
   * it to extend the tap suppression window.
   */
  private var lingXiLongTriggered = false
  /**
   * Uptime in ms before which 670 and 671 releases are dropped. It starts at 0, so taps pass until
   * a long press has fired.
   */
  private var lingXiSuppressConfirmsUntil = 0L
  private var lingXiLongPressMs = 500L
  /**
   * Captured only at side-key down and shared by the runnable and later taps. Before any down it
   * is null, and taps fall back to the global settings.
   */
  private var lingXiActiveProfile: AppProfile? = null
  /**
   * Holds the first non-null system context for good; a failed lookup is not cached and is
   * retried.
   */
  private var cachedSystemContext: Context? = null

  fun install(lpparam: PackageHookParam) {
    if (installed) return
    installed = true
    val controller = SideKeyController()
    val executor = ActionExecutor()
    // A successful LingXi hook makes the Oplus hook be skipped entirely.
    val handledByLingXi = installLingXiServiceHook(lpparam, controller, executor)
    val oplusStrategyInstalled = if (handledByLingXi) false else installOplusStrategyHook(lpparam, controller, executor)
    // The PhoneWindowManager hook is always attempted so auxiliary keys work; it takes the side
    // key only when no other path owns it.
    val phoneHookInstalled = installPhoneWindowHook(lpparam, controller, executor, !oplusStrategyInstalled && !handledByLingXi)
    CursorControlController().install(lpparam)
    // phoneHookInstalled counts even when that hook ignores the side key, so the raw reader starts
    // only when no framework hook installed at all.
    if (!oplusStrategyInstalled && !phoneHookInstalled && !handledByLingXi) {
      XposedBridge.log("EvroRoCustom: framework key hook unavailable, starting raw input fallback")
      RawInputEventReader.start(controller, executor)
    }
  }

  /**
   * Attempts both hooks independently and returns true if either one was installed.
   */
  private fun installLingXiServiceHook(
    lpparam: PackageHookParam,
    controller: SideKeyController,
    executor: ActionExecutor
  ): Boolean {
    var strategyHooked = false
    try {
      val cls = XposedHelpers.findClass("com.android.server.policy.StrategyEvroRo\$1", lpparam.classLoader)
      // hookAllMethods covers every overload; a call whose first argument is not a KeyEvent is
      // left to the original method.
      XposedHelpers.hookAllMethods(cls, "interceptKeyBeforeQueueing", object : Hooker() {
        override fun beforeHookedMethod(param: HookParam) {
          val event = param.args[0] as? KeyEvent ?: return
          XposedBridge.log(
            "EvroRoCustom: lingxi-icpt keyCode=${event.keyCode} scan=${event.scanCode} " +
              "action=${event.action} rep=${event.repeatCount}"
          )
          handleLingXiEvent(param, event, controller, executor)
        }
      })
      XposedBridge.log("EvroRoCustom: hooked StrategyEvroRo\$1.interceptKeyBeforeQueueing")
      strategyHooked = true
    } catch (error: Throwable) {
      XposedBridge.log("EvroRoCustom: LingXi interceptor hook unavailable: ${error.javaClass.simpleName}: ${error.message}")
    }
    var serviceHooked = false
    runCatching {
      val cls = XposedHelpers.findClass("com.android.server.policy.InputKeyEventNotifyService", lpparam.classLoader)
      // The exact parameter list matters: args[1] is read as the down flag, args[2] as the key
      // code and args[4] as the interactive flag.
      XposedHelpers.hookMethod(
        cls, "interceptKeyBeforeQueueing",
        KeyEvent::class.java, Boolean::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!,
        Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!,
        object : Hooker() {
        override fun beforeHookedMethod(param: HookParam) {
          val keyCode = param.args[2] as? Int ?: return
          val event = param.args[0] as? KeyEvent
          XposedBridge.log(
            "EvroRoCustom: lingxi-dispatch keyCode=$keyCode action=${event?.action} " +
              "scan=${event?.scanCode} dev=${event?.deviceId}"
          )
          val snapshot = SettingsReader.load()
          // When disabled, the controller's pending state is dropped and the original method still
          // runs.
          if (!snapshot.enabled || snapshot.operationMode == OperationMode.DISABLED) {
            controller.cancel()
            return
          }
          if (keyCode != SIDE_KEY_CODE || event == null) return
          // Auto-repeats are swallowed without reaching the controller, so a held key yields one
          // down and the controller times the hold itself.
          if (event.repeatCount > 0) { param.result = 0; return }
          // In game mode the controller is cancelled but no result is set, so the framework
          // handles the key normally.
          if (isLingXiGameMode()) { controller.cancel(); return }
          // If the argument is not a Boolean, the event's own action decides down versus up.
          val isDown = param.args[1] as? Boolean ?: (event.action == KeyEvent.ACTION_DOWN)
          val interactive = param.args[4] as? Boolean ?: true
          executor.updateContext(resolveSystemContext())
          if (isDown) {
            XposedBridge.log(
              "EvroRoCustom: lingxi key down keyCode=$keyCode scanCode=${event.scanCode} interactive=$interactive"
            )
            controller.onDown(snapshot, executor, interactive)
          } else {
            XposedBridge.log(
              "EvroRoCustom: lingxi key up keyCode=$keyCode scanCode=${event.scanCode} interactive=$interactive"
            )
            controller.onUp(snapshot, executor, interactive)
          }
          // Result 0 skips the original method for every side-key down and up that got this far.
          param.result = 0
        }
      })
      XposedBridge.log("EvroRoCustom: hooked InputKeyEventNotifyService.interceptKeyBeforeQueueing (LingXi key)")
      serviceHooked = true
    }.onFailure { error ->
      serviceHooked = false
      XposedBridge.log("EvroRoCustom: LingXi service hook unavailable: ${error.javaClass.simpleName}: ${error.message}")
    }
    return strategyHooked || serviceHooked
  }

  private fun handleLingXiEvent(
    param: Hooker.HookParam,
    event: KeyEvent,
    controller: SideKeyController,
    executor: ActionExecutor
  ) {
    // Settings are reloaded on every event, so changes apply from the next key.
    val snapshot = SettingsReader.load()
    if (!snapshot.enabled || snapshot.operationMode == OperationMode.DISABLED) {
      cancelLingXiPending()
      return
    }
    val keyCode = event.keyCode
    // Any other key returns without a result, so the original method runs.
    if (keyCode != 670 && keyCode != 671 && keyCode != SIDE_KEY_CODE) return
    // Game mode clears a queued long press, but lingXiLongTriggered and the suppression time are
    // left unchanged.
    if (isLingXiGameMode()) { cancelLingXiPending(); return }
    if (event.repeatCount > 0) { param.result = 0; return }
    val interactive = param.args.getOrNull(4) as? Boolean ?: true
    executor.updateContext(resolveSystemContext())
    // Looked up on every accepted event but stored only on side-key down.
    val profile = findForegroundProfile(snapshot)
    when {
      keyCode == SIDE_KEY_CODE && event.action == KeyEvent.ACTION_DOWN -> {
        lingXiActiveProfile = profile
        lingXiLongTriggered = false
        // This is fixed at key down, not when the runnable fires. With the default 500 ms delay, a
        // press at uptime 10000 fires at 10500, and taps are suppressed until 11500 (or a later release).
        val suppressUntilAtPress = SystemClock.uptimeMillis() + 1500L
        // The runnable keeps the snapshot and interactive flag from the down event, not from
        // whenever it fires.
        val runnable = Runnable {
          lingXiLongTriggered = true
          lingXiSuppressConfirmsUntil = suppressUntilAtPress
          XposedBridge.log("EvroRoCustom: lingxi long press triggered")
          dispatchGesture(Gesture.LONG, snapshot, lingXiActiveProfile, executor, interactive)
        }
        lingXiLongRunnable = runnable
        lingXiHandler.postDelayed(runnable, lingXiLongPressMs)
      }
      // Any other 672 action cancels a long press that has not fired yet. If it already fired,
      // lingXiLongTriggered stays true and taps are suppressed for 1500 ms from this release.
      keyCode == SIDE_KEY_CODE -> {
        if (lingXiLongTriggered) lingXiSuppressConfirmsUntil = SystemClock.uptimeMillis() + 1500L
        lingXiLongRunnable?.let(lingXiHandler::removeCallbacks)
        lingXiLongRunnable = null
      }
      // A 670 release dispatches SINGLE outside the suppression window: with suppression until
      // 11500, a release at 11200 is dropped and one at 11600 dispatches.
      keyCode == 670 && event.action == KeyEvent.ACTION_UP -> {
        if (SystemClock.uptimeMillis() >= lingXiSuppressConfirmsUntil) {
          XposedBridge.log("EvroRoCustom: lingxi single tap")
          dispatchGesture(Gesture.SINGLE, snapshot, lingXiActiveProfile, executor, interactive)
        }
      }
      // A 671 release dispatches DOUBLE under the same suppression rule as 670.
      keyCode == 671 && event.action == KeyEvent.ACTION_UP -> {
        if (SystemClock.uptimeMillis() >= lingXiSuppressConfirmsUntil) {
          XposedBridge.log("EvroRoCustom: lingxi double tap")
          dispatchGesture(Gesture.DOUBLE, snapshot, lingXiActiveProfile, executor, interactive)
        }
      }
    }
    // swallow all LingXi keys
    param.result = 0
  }

  private fun sendCameraBroadcast(action: String) {
    runCatching {
      // Because runCatching is inline, this return leaves sendCameraBroadcast silently when no
      // context exists; thrown errors are logged by onXposedFailure.
      val ctx = resolveSystemContext() ?: return
      val intent = Intent(action).setPackage(CAMERA_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.sendBroadcast(intent)
      XposedBridge.log("EvroRoCustom: sent camera broadcast $action")
    }.onXposedFailure("send camera broadcast")
  }

  /**
   * Removes only the queued runnable; the triggered flag and suppression time are left as they
   * are.
   */
  private fun cancelLingXiPending() {
    lingXiLongRunnable?.let(lingXiHandler::removeCallbacks)
    lingXiLongRunnable = null
  }

  /**
   * Resolution order: a non-NONE profile action wins, an explicit NONE in the profile blocks the
   * gesture, and a null profile action falls back to the global setting.
   */
  internal fun dispatchGesture(
    g: Gesture,
    settings: AppSettings,
    profile: AppProfile?,
    executor: ActionExecutor,
    interactive: Boolean
  ) {
    val appAction = profile?.actionFor(g)
    if (profile != null && appAction != null && appAction != ActionType.NONE) {
      // A long press fires up to lingXiLongPressMs after the profile was captured, so the
      // foreground package is checked again before acting.
      val currentFg = readForegroundPackage()
      if (currentFg != profile.packageName) {
        XposedBridge.log("EvroRoCustom: profile ${profile.packageName} no longer foreground ($currentFg), skipping")
        return
      }
      XposedBridge.log("EvroRoCustom: app override ${profile.packageName} ${g.name} -> $appAction")
      if (profile.packageName == CAMERA_PACKAGE && isCameraAction(appAction)) {
        sendCameraGesture(g, executor, settings, interactive, appAction)
        return
      }
      // Profile actions never wake the screen and vibrate only when the global vibration flag is
      // on.
      executor.execute(appAction, profile.customFor(g), settings, interactive, false, settings.vibrationEnabled)
      return
    }
    // NONE set on a profile suppresses the gesture rather than falling back to the global action.
    if (profile != null && appAction == ActionType.NONE) return
    val action = when (g) {
      Gesture.SINGLE -> settings.singleAction
      Gesture.DOUBLE -> settings.doubleAction
      Gesture.LONG -> settings.longAction
    }
    val custom = when (g) {
      Gesture.SINGLE -> settings.singleCustom
      Gesture.DOUBLE -> settings.doubleCustom
      Gesture.LONG -> settings.longCustom
    }
    val wakeScreen = when (g) {
      Gesture.SINGLE -> settings.singleWakeScreen
      Gesture.DOUBLE -> settings.doubleWakeScreen
      Gesture.LONG -> settings.longWakeScreen
    }
    // Either flag is enough: with global vibration off and singleVibrationEnabled on, a single tap
    // still vibrates.
    val vibrate = settings.vibrationEnabled || when (g) {
      Gesture.SINGLE -> settings.singleVibrationEnabled
      Gesture.DOUBLE -> settings.doubleVibrationEnabled
      Gesture.LONG -> settings.longVibrationEnabled
    }
    if (action != ActionType.NONE) {
      // Actions tied to one app, such as CAMERA_SHUTTER, run only from that app's profile.
      if (ownerOfAppAction(action) != null) {
        XposedBridge.log("EvroRoCustom: ignoring app-scoped action $action set on a global gesture (configure it under 按应用配置 instead)")
        return
      }
      executor.execute(action, custom, settings, interactive, wakeScreen, vibrate)
    }
  }

  /**
   * Sends the same press broadcast whatever the gesture is; only the log records which gesture and
   * action led to it.
   */
  private fun sendCameraGesture(
    g: Gesture,
    executor: ActionExecutor,
    settings: AppSettings,
    interactive: Boolean,
    action: ActionType
  ) {
    sendCameraBroadcast(CameraShutterBridge.ACTION_PRESS)
    XposedBridge.log("EvroRoCustom: camera gesture=$g action=$action -> ${CameraShutterBridge.ACTION_PRESS}")
  }

  private fun isCameraAction(action: ActionType): Boolean = action == ActionType.CAMERA_SHUTTER

  /**
   * Only CAMERA_SHUTTER has an owning package; every other action returns null.
   */
  private fun ownerOfAppAction(action: ActionType): String? = when (action) {
    ActionType.CAMERA_SHUTTER -> CAMERA_PACKAGE
    else -> null
  }

  /**
   * The first enabled profile for the package wins, so later duplicates are ignored; an empty list
   * returns before usage stats are queried.
   */
  internal fun findForegroundProfile(settings: AppSettings): AppProfile? {
    if (settings.appProfiles.isEmpty()) return null
    val foreground = readForegroundPackage() ?: return null
    return settings.appProfiles.firstOrNull { it.enabled && it.packageName == foreground }
  }

  /**
   * Scans usage events from the last 60 seconds and keeps the last foreground or resume event. If
   * none fall in that window it returns null, so no profile applies.
   */
  private fun readForegroundPackage(): String? {
    val ctx = resolveSystemContext() ?: return null
    return runCatching {
      val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return@runCatching null
      val end = System.currentTimeMillis()
      val start = end - 60_000L
      val events = usm.queryEvents(start, end)
      var last: String? = null
      // A single Event object is reused and filled in place by each getNextEvent call.
      val ev = UsageEvents.Event()
      while (events.hasNextEvent()) {
        events.getNextEvent(ev)
        val type = ev.eventType
        if (type == UsageEvents.Event.MOVE_TO_FOREGROUND ||
            type == UsageEvents.Event.ACTIVITY_RESUMED) {
          last = ev.packageName
        }
      }
      last
    }.onFailure {
      XposedBridge.log("EvroRoCustom: read foreground package failed: ${it.message}")
    }.getOrNull()
  }

  private fun resolveSystemContext(): Context? {
    cachedSystemContext?.let { return it }
    val ctx = ContextResolver.systemContext()
    if (ctx == null) {
      XposedBridge.log("EvroRoCustom: resolve system context failed (ActivityThread not attached)")
      return null
    }
    cachedSystemContext = ctx
    return ctx
  }

  /**
   * Settings.System key read by isLingXiGameMode.
   */
  private const val LINGXI_NEED_LAUNCH_NOTICE = "lingxi_need_launch_notice"

  /**
   * True only when the setting equals 6; a missing setting reads as 7 and any error yields false.
   */
  private fun isLingXiGameMode(): Boolean {
    val ctx = resolveSystemContext() ?: return false
    return runCatching {
      Settings.System.getInt(ctx.contentResolver, LINGXI_NEED_LAUNCH_NOTICE, 7) == 6
    }.getOrDefault(false)
  }

  /**
   * Returns true only if hookMethod did not throw; any failure is logged and yields false.
   */
  private fun installOplusStrategyHook(
    lpparam: PackageHookParam,
    controller: SideKeyController,
    executor: ActionExecutor
  ): Boolean = runCatching {
    val cls = XposedHelpers.findClass("com.android.server.policy.StrategyActionButtonKeyLaunchApp", lpparam.classLoader)
    XposedHelpers.hookMethod(
      cls,
      "actionInterceptKeyBeforeQueueing",
      KeyEvent::class.java,
      Int::class.javaPrimitiveType!!,
      Int::class.javaPrimitiveType!!,
      Boolean::class.javaPrimitiveType!!,
      Boolean::class.javaPrimitiveType!!,
      object : Hooker() {
      override fun beforeHookedMethod(param: HookParam) {
        val event = param.args[0] as? KeyEvent ?: return
        val snapshot = SettingsReader.load()
        if (!snapshot.enabled || snapshot.operationMode == OperationMode.DISABLED) {
          controller.cancel()
          return
        }
        // SettingsReader.matches decides which keys this hook claims; others pass through
        // unchanged.
        if (!SettingsReader.matches(event, snapshot)) return
        // args[3] is read as the down flag and args[4] as interactive, falling back to the event
        // action and true.
        val isDown = param.args[3] as? Boolean ?: (event.action == KeyEvent.ACTION_DOWN)
        val interactive = param.args[4] as? Boolean ?: true
        // The strategy instance and its context are handed to the executor before each event it
        // may act on.
        executor.updateStrategy(param.thisObject)
        executor.updateContext(resolveContext(param.thisObject))
        when {
          // An event is handled only when its action and the down flag agree; a mismatched pair is
          // neither forwarded nor consumed.
          event.action == KeyEvent.ACTION_DOWN && isDown -> {
          XposedBridge.log("EvroRoCustom: side key down keyCode=${event.keyCode} scanCode=${event.scanCode} interactive=$interactive")
          controller.onDown(snapshot, executor, interactive)
          // The method may return int or void, so 0 or null is chosen to match; either way the
          // original method is skipped.
          param.result = if ((param.method as Method).returnType == Int::class.javaPrimitiveType) 0 else null
        }
          event.action == KeyEvent.ACTION_UP && !isDown -> {
          XposedBridge.log("EvroRoCustom: side key up keyCode=${event.keyCode} scanCode=${event.scanCode} interactive=$interactive")
          controller.onUp(snapshot, executor, interactive)
          param.result = if ((param.method as Method).returnType == Int::class.javaPrimitiveType) 0 else null
        }
      }
    }
    })
    XposedBridge.log("EvroRoCustom: hooked Oplus StrategyActionButtonKeyLaunchApp")
    true
  }.getOrElse { error ->
    XposedBridge.log("EvroRoCustom: Oplus strategy hook unavailable: ${error.javaClass.simpleName}: ${error.message}")
    false
  }

  private fun installPhoneWindowHook(
    lpparam: PackageHookParam,
    controller: SideKeyController,
    executor: ActionExecutor,
    handleSideKey: Boolean
  ): Boolean {
    // Classes are tried in order and the forEach is inline, so return true stops at the first
    // success and the Ext class is hooked only if the base class fails.
    listOf("com.android.server.policy.PhoneWindowManager", "com.android.server.policy.PhoneWindowManagerExt").forEach { className ->
      runCatching {
        XposedHelpers.hookMethod(
          className,
          lpparam.classLoader,
          "interceptKeyBeforeQueueing",
          KeyEvent::class.java,
          Int::class.javaPrimitiveType!!,
          object : Hooker() {
          override fun beforeHookedMethod(param: HookParam) {
            val event = param.args[0] as? KeyEvent ?: return
            val snapshot = SettingsReader.load()
            if (!snapshot.enabled || snapshot.operationMode == OperationMode.DISABLED) {
              controller.cancel()
              return
            }
            // Auxiliary keys are checked before handleSideKey, so they are handled even when
            // another hook owns the side key.
            if (controller.onAuxiliaryKeyEvent(event, executor)) {
              param.result = 0
              return
            }
            if (!handleSideKey) return
            if (!SettingsReader.matches(event, snapshot)) return
            // mContext is read on each event; if the field cannot be read, the executor receives
            // null.
            val policyContext = runCatching {
              XposedHelpers.getObjectField(param.thisObject, "mContext") as? Context
            }.onXposedFailure("read policy context").getOrNull()
            executor.updateContext(policyContext)
            when (event.action) {
              // This path always reports the device as interactive.
              KeyEvent.ACTION_DOWN -> controller.onDown(snapshot, executor, true)
              KeyEvent.ACTION_UP -> controller.onUp(snapshot, executor, true)
            }
            // Every action of a matched key is consumed, including ones other than down and up.
            param.result = 0
          }
        })
        XposedBridge.log("EvroRoCustom: hooked $className.interceptKeyBeforeQueueing")
        return true
      }.onFailure {
        XposedBridge.log("EvroRoCustom: cannot hook $className: ${it.javaClass.simpleName}: ${it.message}")
      }
    }
    return false
  }

  /**
   * Prefers the hooked instance's mContext and falls back to the current application via
   * ActivityThread reflection; each failed step is logged and yields null.
   */
  private fun resolveContext(instance: Any?): Context? = runCatching {
    XposedHelpers.getObjectField(instance, "mContext") as? Context
  }.onXposedFailure("resolve hooked instance context").getOrNull() ?: runCatching {
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
  }.onXposedFailure("resolve application context").getOrNull()
}
