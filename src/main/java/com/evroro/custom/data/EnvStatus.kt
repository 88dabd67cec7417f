/*
 * Checks whether root is available and which hook framework manager is installed, opens companion
 * apps, and runs a soft reboot. isRootActive runs three checks from cheapest to most costly: path
 * existence, a /proc scan in rootDaemonRunning, then spawning su. softReboot picks its shell from
 * the same SU_PATHS list. Each open method builds an ordered list of candidate intents and returns
 * on the first one that starts without throwing.
 */
package com.evroro.custom.data

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 环境状态的运行时探测与操作：Root 是否就绪、已安装的框架、拉起相关 app 以及软重启。
 *
 * Root 探测不引入额外依赖——用 `File.exists()` 扫常见 su 路径，并以只读的
 * `su -c id` 验证实际执行。返回真/假而非抛出。
 */
object EnvStatus {

    /**
     * The full path is put inside the su -c command string in softReboot, so the root shell runs
     * this exact file.
     */
    private const val KSUD = "/data/adb/ksu/bin/ksud"

    /** 常见 su 二进制路径。 */
    private val SU_PATHS = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/debug_ramdisk/su",
        "/data/adb/ksu/bin/su",
    )

    /**
     * Root 是否就绪。执行 `su -c id` 时最多阻塞 2 秒，故不应在主线程调用。
     *
     * 先用路径探测短路；随后检查 ksud/magiskd 守护进程；最后取第一个可执行的 su
     * 候选执行 `id` 并读取退出码。找不到可执行的 su 时返回 false。
     */
    fun isRootActive(): Boolean {
        // Existence alone counts as root here, even if the file is not executable. The su spawn
        // below runs only when none of the paths exist.
        if (SU_PATHS.any { File(it).exists() }) return true
        // 无需 spawn su，直接从 /proc 判断 ksud/magiskd 是否在运行。
        if (rootDaemonRunning()) return true
        val candidate = SU_PATHS.firstOrNull { File(it).canExecute() } ?: return false
        return try {
            val process = Runtime.getRuntime().exec(arrayOf(candidate, "-c", "id"))
            // The wait is bounded. On timeout the child is killed and done is false, so exitValue,
            // which throws while the process still runs, is never reached.
            val done = process.waitFor(2, TimeUnit.SECONDS)
            if (!done) process.destroyForcibly()
            done && process.exitValue() == 0
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 是否有 ksud / magiskd 守护进程在运行。扫 /proc 下每个 PID 的 `cmdline`，
     * 看是否以 ksud/magiskd 相关路径开头。任意失败 / 无命中都返回 false。
     */
    private fun rootDaemonRunning(): Boolean = try {
        // Only all-digit names under /proc are process directories. listFiles returns null when
        // /proc cannot be listed, and the elvis turns that into false.
        File("/proc").listFiles { f -> f.name.all { c -> c.isDigit() } }?.any { pid ->
            try {
                // cmdline holds the NUL-separated arguments, so startsWith tests the start of
                // argv[0]. A process that cannot be read is skipped, not treated as a failure.
                val cmd = File(pid, "cmdline").readBytes().toString(Charsets.UTF_8)
                cmd.startsWith("ksud") || cmd.startsWith("/data/adb/ksu/bin/ksud") ||
                    cmd.startsWith("magiskd") || cmd.startsWith("/data/adb/magisk")
            } catch (_: Throwable) {
                false
            }
        } ?: false
    } catch (_: Throwable) {
        false
    }

    /**
     * 第一个已安装的框架管理端包名——`null` 表示都未安装。
     */
    fun frameworkPackage(context: Context): String? = FRAMEWORK_PACKAGES.firstOrNull { pkg ->
        try {
            // getPackageInfo 在未安装时抛 NameNotFoundException。
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 人类可读的框架名（Vector / LSPosed）——未知包名时为 `null`。
     */
    fun frameworkName(pkg: String?): String? = when (pkg) {
        VECTOR_PACKAGE -> "Vector"
        LSPOSED_PACKAGE -> "LSPosed"
        else -> null
    }

    const val VECTOR_PACKAGE = "org.matrix.vector.manager"
    const val LSPOSED_PACKAGE = "org.lsposed.manager"

    const val GHOSTLOCK_PACKAGE = "com.ghostlock.app"

    /** GhostLock 的入口 Activity。 */
    const val GHOSTLOCK_ACTIVITY = "com.ghostlock.app.ui.MainActivity"

    /**
     * The order sets priority: frameworkPackage reports Vector when both are installed, and
     * openFrameworkManager tries Vector's launch intent first.
     */
    val FRAMEWORK_PACKAGES = listOf(VECTOR_PACKAGE, LSPOSED_PACKAGE)

    /**
     * 拉起 GhostLock；任一候选启动成功即返回 true。
     */
    fun openGhostLock(context: Context): Boolean {
        val pm = context.packageManager
        val candidates = buildList {
            // 已安装的启动入口（首选）。
            pm.getLaunchIntentForPackage(GHOSTLOCK_PACKAGE)?.let { add(it) }
            // 显式指定的入口 Activity 作为后备。
            add(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(GHOSTLOCK_PACKAGE, GHOSTLOCK_ACTIVITY),
            )
        }
        for (intent in candidates) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context. Any
                // exception, such as ActivityNotFoundException, moves on to the next candidate.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Throwable) {
                // 试下一个候选；均失败 → 返回 false。
            }
        }
        return false
    }

    /**
     * 启动已安装的框架管理端；任一候选启动成功即返回 true。
     */
    fun openFrameworkManager(context: Context): Boolean {
        val pm = context.packageManager
        // Example: with only LSPosed installed, the list is LSPosed's launch intent followed by
        // the Vector category intent. The first one that starts wins.
        val candidates = buildList {
            for (pkg in FRAMEWORK_PACKAGES) {
                // getLaunchIntentForPackage 对未安装包返回 null——只入队真实的。
                pm.getLaunchIntentForPackage(pkg)?.let { add(it) }
            }
            // Vector 管理端的专用入口作为后备。
            add(
                Intent(Intent.ACTION_MAIN)
                    .addCategory("org.matrix.vector.manager.LAUNCH_MANAGER")
                    .setPackage(VECTOR_PACKAGE),
            )
        }
        for (intent in candidates) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Throwable) {
                // 试下一个候选；均失败 → 返回 false。
            }
        }
        return false
    }

    /**
     * 在后台线程经 su 执行 `ksud soft-reboot`（最多等待 5 秒），并在主线程回调结果。
     * `false` 表示执行失败、超时或退出码非零。
     */
    fun softReboot(onResult: (Boolean) -> Unit) {
        // The handler is bound to the main looper, not to the caller's thread, so onResult runs on
        // the main thread whoever calls this.
        val main = Handler(Looper.getMainLooper())
        Thread(
            {
                // When no candidate is executable it falls back to a fixed path. A missing binary
                // then makes exec throw, and the result is false.
                val candidate = SU_PATHS.firstOrNull { File(it).canExecute() } ?: "/system/bin/su"
                val ok: Boolean = try {
                    val process = Runtime.getRuntime()
                        .exec(arrayOf(candidate, "-c", "$KSUD soft-reboot"))
                    val done = process.waitFor(5, TimeUnit.SECONDS)
                    if (!done) process.destroyForcibly()
                    done && process.exitValue() == 0
                } catch (_: Throwable) {
                    false
                }
                // The post runs on every path, including timeouts and exceptions, so the callback
                // always fires exactly once.
                main.post { onResult(ok) }
            },
            "lingxi-soft-reboot",
        ).start()
    }
}
