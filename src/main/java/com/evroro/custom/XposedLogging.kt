/*
 * Logs a failed Result's message and stack trace to the Xposed log, or to logcat if XposedBridge
 * cannot be linked, and returns the same Result so calls can keep chaining.
 */
package com.evroro.custom

import android.util.Log
import com.evroro.custom.xposed.XposedBridge

fun <T> Result<T>.onXposedFailure(operation: String): Result<T> {
    exceptionOrNull()?.let { throwable ->
        try {
            XposedBridge.log("$TAG: $operation failed: ${throwable.message}")
            XposedBridge.log(throwable)
        } catch (linkageError: LinkageError) {
            Log.e(TAG, "$operation failed: ${throwable.message}", throwable)
        }
    }
    return this
}

/**
 * The distinct JVM name keeps this plain-function form from clashing with the extension above.
 */
@JvmName("onXposedFailureOf")
fun <T> onXposedFailure(result: Result<T>, operation: String): Result<T> = result.onXposedFailure(operation)

private const val TAG = "EvroRoCustom"
