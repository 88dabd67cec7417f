/*
 * Holds the most recently bound Xposed interface in a process-wide singleton and sends log calls
 * through it, falling back to android.util.Log while nothing is bound.
 */
package com.evroro.custom.xposed

import android.util.Log

import io.github.libxposed.api.XposedInterface

object XposedRuntime {
    /**
     * Volatile so that a bind on one thread is seen by log calls on other threads.
     */
    @Volatile
    var api: XposedInterface? = null

    fun bind(value: XposedInterface) {
        api = value
    }

    fun log(priority: Int, message: String, throwable: Throwable? = null) {
        // A local copy keeps the null check and the call on the same value even if bind runs at
        // the same time.
        val current = api
        if (current != null) {
            current.log(priority, TAG, message, throwable)
        } else {
            Log.println(priority, TAG, message)
            // Log.println takes no throwable, so the stack trace goes out as a second error-level
            // line that repeats the message.
            if (throwable != null) Log.e(TAG, message, throwable)
        }
    }
}
