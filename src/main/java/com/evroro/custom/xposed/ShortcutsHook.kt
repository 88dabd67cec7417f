/*
 * Runs inside the shortcuts app's process and waits for a broadcast asking it to run a shortcut or
 * a common action. install acts once. Registration waits until an application context exists and
 * then registers a non-exported receiver for ACTION_RUN. Each matching intent builds a fresh
 * runner through reflection from the app's class loader and calls runShortcut or runCommonAction
 * with the string extra. A shortcut id wins when both extras are set.
 */
package com.evroro.custom.xposed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.evroro.custom.onXposedFailure

/**
 * Runs in the shortcuts app: receives the module's run request and runs the shortcut or common
 * action through the app's own runner class.
 */
object ShortcutsHook {
    /**
     * The sender must use this action and these extra names; both extras are read as strings.
     */
    const val ACTION_RUN = "com.evroro.custom.action.RUN_SHORTCUT"
    const val EXTRA_SHORTCUT_ID = "shortcut_id"
    const val EXTRA_COMMON_ACTION = "common_action"

    private const val RUNNER_CLASS = "com.coloros.shortcuts.ShortcutRunner"

    @Volatile
    private var installed = false

    private val handler = Handler(Looper.getMainLooper())

    fun install(param: PackageHookParam) {
        // Guards against registering a second receiver; the flag is set before registration
        // succeeds.
        if (installed) return
        installed = true
        registerWhenReady(param.classLoader, 0)
    }

    // Polls every 250 ms (up to 40 retries) until the process has an application context.
    private fun registerWhenReady(classLoader: ClassLoader, attempt: Int) {
        val context = ContextResolver.applicationContext()
        // Attempt 0 is the immediate try; 40 more at 250 ms each means giving up after about 10
        // seconds.
        if (context == null && attempt < 40) {
            handler.postDelayed({ registerWhenReady(classLoader, attempt + 1) }, 250L)
            return
        }
        if (context == null) {
            XposedBridge.log("EvroRoCustom: shortcuts process has no application context, receiver not registered")
            return
        }
        runCatching {
            // The receiver uses the captured application context, not the ctx passed to onReceive.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent?.action == ACTION_RUN) run(context, classLoader, intent)
                }
            }
            // Not exported, so other apps' broadcasts do not reach this receiver.
            context.registerReceiver(receiver, IntentFilter(ACTION_RUN), Context.RECEIVER_NOT_EXPORTED)
            XposedBridge.log("EvroRoCustom: shortcuts receiver registered")
        }.onXposedFailure("register shortcuts receiver")
    }

    private fun run(context: Context, classLoader: ClassLoader, intent: Intent) {
        runCatching {
            val runnerClass = XposedHelpers.findClass(RUNNER_CLASS, classLoader)
            // A new runner is built per request; its class needs a public constructor that takes a
            // Context.
            val runner = runnerClass.getConstructor(Context::class.java).newInstance(context)
            val shortcutId = intent.getStringExtra(EXTRA_SHORTCUT_ID)
            val commonAction = intent.getStringExtra(EXTRA_COMMON_ACTION)
            when {
                // An empty extra counts as absent, the same as a missing one.
                !shortcutId.isNullOrEmpty() ->
                    runnerClass.getMethod("runShortcut", String::class.java).invoke(runner, shortcutId)
                !commonAction.isNullOrEmpty() ->
                    runnerClass.getMethod("runCommonAction", String::class.java).invoke(runner, commonAction)
                else -> {
                    XposedBridge.log("EvroRoCustom: shortcut request without id or action")
                    // Leaves early so that the success log is not written.
                    return@runCatching
                }
            }
            XposedBridge.log("EvroRoCustom: shortcut run id=$shortcutId common=$commonAction")
        }.onXposedFailure("run shortcut")
    }
}
