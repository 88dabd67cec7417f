/*
 * Carries out a chosen side-key action through Android services. execute finds a context, may wake
 * the screen and vibrate, and then branches on the action type. Depending on the type, it starts
 * an activity, runs a root shell command, broadcasts a shortcut request, or toggles the torch, the
 * interruption filter or the ringer mode. Wake, vibrate and the action each sit in their own
 * runCatching, so a failure is logged through onXposedFailure and never thrown to the caller. Each
 * toggle posts its new state to one of three main-looper handlers that log it.
 */
package com.evroro.custom.xposed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.widget.Toast
import com.evroro.custom.data.ModuleScope
import com.evroro.custom.model.ActionType
import com.evroro.custom.model.AppSettings
import com.evroro.custom.model.CustomActionSettings
import com.evroro.custom.model.SideKeyCombinationAction
import com.evroro.custom.onXposedFailure

/**
 * OR-ed into the flags of every broadcast built by sendShortcutRequest, next to the explicit
 * package target.
 */
private const val FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000

/**
 * Used with ACTION_MAIN for OPEN_CAMERA, so the activity is resolved by category and not by a
 * fixed package.
 */
private const val CATEGORY_APP_CAMERA = "android.intent.category.APP_CAMERA"

/** Runs the chosen actions in system_server through Android's public APIs. */
class ActionExecutor {
    /**
     * Written only by updateContext, and null arguments are ignored, so once set it is never
     * cleared; it comes first in resolveContext.
     */
    @Volatile private var context: Context? = null
    /**
     * Held as Any and read only by reflection on its mContext field; like context, a null update
     * keeps the old value.
     */
    @Volatile private var strategy: Any? = null
    /**
     * All three handlers run on the main looper. flashlightHandler also serves as the handler for
     * the torch callback.
     */
    private val flashlightHandler = FlashlightReplyHandler(Looper.getMainLooper())
    private val dndHandler = DndReplyHandler(Looper.getMainLooper())
    private val ringHandler = RingReplyHandler(Looper.getMainLooper())
    /**
     * Local view of the torch state. Each toggle flips it, and the torch callback overwrites it
     * when the system reports a change for the tracked camera.
     */
    @Volatile private var torchOn = false
    /**
     * Makes sure the torch callback is registered only once, on the first FLASHLIGHT action that
     * reaches registration.
     */
    private var torchCallbackRegistered = false

    fun updateContext(context: Context?) {
        if (context != null) this.context = context
    }

    /** The ROM strategy object; its mContext is a fallback when no context was given. */
    fun updateStrategy(strategy: Any?) {
        if (strategy != null) this.strategy = strategy
    }

    /**
     * Tries three sources in order: the explicit context, then the strategy's mContext field, then
     * ContextResolver.systemContext(). A reflection failure or a non-Context value counts as null,
     * so null comes back only when all three fail.
     */
    private fun resolveContext(): Context? = context
        ?: strategy?.let { runCatching { XposedHelpers.getObjectField(it, "mContext") as? Context }.getOrNull() }
        ?: ContextResolver.systemContext()

    @Suppress("UNUSED_PARAMETER")
    fun execute(
        action: ActionType,
        custom: CustomActionSettings,
        settings: AppSettings,
        interactive: Boolean,
        wakeScreen: Boolean,
        vibrate: Boolean
    ) {
        // The camera shutter is sent to the camera process by SideKeyModule, never run here.
        if (action == ActionType.NONE || action == ActionType.CAMERA_SHUTTER) return
        // Without a context no branch can run, so the action is logged as skipped and the method
        // returns.
        val ctx = resolveContext() ?: return XposedBridge.log("EvroRoCustom: no context, cannot run $action")
        XposedBridge.log("EvroRoCustom: execute $action interactive=$interactive wake=$wakeScreen vibrate=$vibrate")
        // Waking is needed only when the screen is asked to wake and the device is not
        // interactive; a wake or vibrate failure does not stop the action below.
        if (wakeScreen && !interactive) runCatching { wake(ctx) }.onXposedFailure("wake screen")
        if (vibrate) runCatching { vibrate(ctx) }.onXposedFailure("vibrate")
        runCatching {
            when (action) {
                ActionType.OPEN_APP -> openApp(ctx, custom)
                // The scheme is trimmed and parsed into an ACTION_VIEW intent; whichever app
                // handles that URI opens it.
                ActionType.URL_SCHEME -> startActivity(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(custom.urlScheme.trim())))
                ActionType.SHELL_COMMAND -> runShell(custom.shellCommand)
                // SHORTCUT and COMMON_ACTION both become the same broadcast and differ only in the
                // extra key. A blank id or a null common action sends nothing.
                ActionType.SHORTCUT -> sendShortcutRequest(ctx, ShortcutsHook.EXTRA_SHORTCUT_ID, custom.shortcutId.trim())
                ActionType.COMMON_ACTION -> sendShortcutRequest(ctx, ShortcutsHook.EXTRA_COMMON_ACTION, custom.commonAction?.name)
                ActionType.FLASHLIGHT -> toggleTorch(ctx)
                ActionType.DND -> toggleDnd(ctx)
                ActionType.RING_MODE -> toggleRingMode(ctx)
                ActionType.OPEN_CAMERA -> startActivity(
                    ctx, Intent(Intent.ACTION_MAIN).addCategory(CATEGORY_APP_CAMERA)
                )
                // This branch only keeps the when exhaustive; the early return above means these
                // values never get here.
                ActionType.NONE, ActionType.CAMERA_SHUTTER -> Unit
            }
        }.onXposedFailure("run $action")
    }

    /** Shows [text] as a toast on the main looper. */
    fun toast(text: String) {
        // With no context the toast is dropped without a log. The Toast itself is made and shown
        // on the main looper.
        val ctx = resolveContext() ?: return
        HandlerBridge.post {
            runCatching { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }.onXposedFailure("show toast")
        }
    }

    /**
     * Sends the media key of [action] through AudioManager. Returns false for NONE, which has no
     * key. KEYCODE_HEADSETHOOK is the key media sessions take as play/pause.
     */
    fun runCombination(action: SideKeyCombinationAction): Boolean {
        // Maps each combination to a key code; any other value, including NONE, returns false
        // before anything is sent.
        val keyCode = when (action) {
            SideKeyCombinationAction.MEDIA_PREVIOUS -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            SideKeyCombinationAction.MEDIA_NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
            SideKeyCombinationAction.MEDIA_PAUSE -> KeyEvent.KEYCODE_HEADSETHOOK
            else -> return false
        }
        runCatching {
            // A missing context or AudioManager skips the dispatch but still returns true: true
            // means the action has a key, not that the key was delivered.
            val audio = resolveContext()?.getSystemService(AudioManager::class.java) ?: return@runCatching
            // A DOWN followed by an UP with the same key code forms one press for the receiving
            // media session.
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
            XposedBridge.log("EvroRoCustom: combination $action -> media key $keyCode")
        }.onXposedFailure("dispatch media key $action")
        return true
    }

    private fun openApp(ctx: Context, custom: CustomActionSettings) {
        val pkg = custom.packageName.trim()
        val activity = custom.activityName.trim()
        val action = custom.intentAction.trim()
        // Three cases. If an activity is given, the component is explicit, and a leading dot makes
        // it relative: package com.a with activity .Main becomes com.a.Main. If only an action is
        // given, the intent is implicit and limited to the package when one is set. If neither is
        // given, the launcher intent comes from PackageManager and is null when none exists.
        val intent = if (activity.isNotEmpty() || action.isNotEmpty()) {
            // An empty action falls back to ACTION_MAIN.
            Intent(action.ifEmpty { Intent.ACTION_MAIN }).apply {
                when {
                    activity.isNotEmpty() -> setClassName(pkg, if (activity.startsWith(".")) pkg + activity else activity)
                    pkg.isNotEmpty() -> setPackage(pkg)
                }
            }
        } else {
            ctx.packageManager.getLaunchIntentForPackage(pkg)
        }
        if (intent == null) return XposedBridge.log("EvroRoCustom: no launch intent for '$pkg'")
        startActivity(ctx, intent)
    }

    private fun startActivity(ctx: Context, intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context is not an Activity, and starting an
        // activity from a non-Activity context requires a new task.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        XposedBridge.log("EvroRoCustom: started $intent")
    }

    private fun runShell(command: String) {
        if (command.isBlank()) return
        // Runs on its own named thread because readText and waitFor block until the command ends.
        // The whole string goes to su -c as one command line, stderr is merged into the output,
        // and only the first 500 characters are logged.
        Thread({
            runCatching {
                val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                XposedBridge.log("EvroRoCustom: shell exit=${process.waitFor()} output=${output.take(500)}")
            }.onXposedFailure("shell command")
        }, "EvroRoCustom-shell").start()
    }

    private fun sendShortcutRequest(ctx: Context, extra: String, value: String?) {
        if (value.isNullOrEmpty()) return
        // The explicit package limits delivery to the shortcuts app's receiver for ACTION_RUN.
        val intent = Intent(ShortcutsHook.ACTION_RUN)
            .setPackage(ModuleScope.SHORTCUTS)
            .putExtra(extra, value)
            .addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND)
        ctx.sendBroadcast(intent)
        XposedBridge.log("EvroRoCustom: sent shortcut request $extra=$value")
    }

    private fun toggleTorch(ctx: Context) {
        val camera = ctx.getSystemService(CameraManager::class.java) ?: return
        // Prefers the first camera that reports a flash, then falls back to the first camera of
        // any kind. If there are no cameras, nothing happens.
        val id = camera.cameraIdList.firstOrNull {
            camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: camera.cameraIdList.firstOrNull() ?: return
        // The callback captures the id picked on this first call and ignores changes reported for
        // any other camera.
        if (!torchCallbackRegistered) {
            // The callback runs on the flashlight handler and reports each torch change to it.
            camera.registerTorchCallback(object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    if (cameraId != id) return
                    torchOn = enabled
                    flashlightHandler.sendEmptyMessage(if (enabled) 1 else 0)
                }
            }, flashlightHandler)
            torchCallbackRegistered = true
        }
        // The target comes from the local state, which is updated right away, so a second press
        // before the callback arrives still toggles back.
        val target = !torchOn
        camera.setTorchMode(id, target)
        torchOn = target
        XposedBridge.log("EvroRoCustom: torch $id -> $target")
    }

    private fun toggleDnd(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val current = nm.currentInterruptionFilter
        // ALL or UNKNOWN switches to PRIORITY; any other filter, such as PRIORITY, NONE or ALARMS,
        // switches back to ALL.
        val target = if (current == NotificationManager.INTERRUPTION_FILTER_ALL ||
            current == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        ) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL
        nm.setInterruptionFilter(target)
        // The message's what is the filter that was just set, for DndReplyHandler to log.
        dndHandler.sendEmptyMessage(target)
        XposedBridge.log("EvroRoCustom: interruption filter $current -> $target")
    }

    private fun toggleRingMode(ctx: Context) {
        val audio = ctx.getSystemService(AudioManager::class.java) ?: return
        // NORMAL becomes SILENT; SILENT or VIBRATE becomes NORMAL, so vibrate mode is never chosen
        // here.
        val target = if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) AudioManager.RINGER_MODE_SILENT
        else AudioManager.RINGER_MODE_NORMAL
        audio.ringerMode = target
        ringHandler.sendEmptyMessage(target)
        XposedBridge.log("EvroRoCustom: ringer mode -> $target")
    }

    @Suppress("DEPRECATION")
    private fun wake(ctx: Context) {
        val pm = ctx.getSystemService(PowerManager::class.java) ?: return
        // A bright-screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; the 3000 ms timeout
        // releases it without an explicit release call.
        pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "EvroRoCustom:wake"
        ).acquire(3_000L)
        XposedBridge.log("EvroRoCustom: screen wake requested")
    }

    private fun vibrate(ctx: Context) {
        val vibrator = ctx.getSystemService(Vibrator::class.java) ?: return
        // A single 40 ms pulse at the device's default amplitude, used as press feedback.
        vibrator.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
