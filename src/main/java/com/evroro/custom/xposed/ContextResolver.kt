/*
 * Finds a Context by reflecting on android.app.ActivityThread. systemContext tries the current
 * application, then getSystemContext(), then the mSystemContext field, and keeps the first
 * non-null result in a volatile cache. applicationContext is not cached and returns null instead
 * of a context whose package is "android". Each reflective step is wrapped, so a failure just
 * moves on to the next source.
 */
package com.evroro.custom.xposed

import android.content.Context

object ContextResolver {

    /**
     * Once set, this is returned on every later call and is never refreshed or cleared.
     */
    @Volatile
    private var cached: Context? = null

    /** Returns a context resolved from ActivityThread, cached after the first success. */
    fun systemContext(): Context? {
        cached?.let { return it }
        return attempt()?.also { cached = it }
    }

    /**
     * Returns the current application's context, skipping system_server's own "android" package.
     */
    fun applicationContext(): Context? {
        val activityThreadClass = runCatching {
            Class.forName("android.app.ActivityThread")
        }.getOrNull() ?: return null

        val current = runCatching {
            activityThreadClass.getMethod("currentApplication").invoke(null) as? Context
        }.getOrNull()
        // The current application is accepted only when it is not system_server's "android"
        // package.
        if (current != null && current.packageName != "android") return current

        // Fall back to the ActivityThread's initial application.
        val activityThread = runCatching {
            activityThreadClass.getMethod("currentActivityThread").invoke(null)
        }.getOrNull() ?: return null

        // The same "android" filter applies here, so this fallback can also end in null.
        return runCatching {
            val field = activityThreadClass.getDeclaredField("mInitialApplication")
            field.isAccessible = true
            field.get(activityThread) as? Context
        }.getOrNull()?.takeIf { it.packageName != "android" }
    }

    /**
     * Unlike applicationContext, this accepts any package, including "android", and returns null
     * only when all three sources fail.
     */
    private fun attempt(): Context? {
        val activityThreadClass = runCatching {
            Class.forName("android.app.ActivityThread")
        }.getOrNull() ?: return null

        // Try currentApplication(), then getSystemContext(), then the mSystemContext field.
        runCatching {
            activityThreadClass.getMethod("currentApplication").invoke(null) as? Context
        }.getOrNull()?.let { return it }

        val activityThread = runCatching {
            activityThreadClass.getMethod("currentActivityThread").invoke(null)
        }.getOrNull() ?: return null

        runCatching {
            activityThreadClass.getMethod("getSystemContext").invoke(activityThread) as? Context
        }.getOrNull()?.let { return it }

        return runCatching {
            val field = activityThreadClass.getDeclaredField("mSystemContext")
            field.isAccessible = true
            field.get(activityThread) as? Context
        }.getOrNull()
    }
}
