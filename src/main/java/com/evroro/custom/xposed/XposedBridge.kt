package com.evroro.custom.xposed

import android.util.Log

/** Module log, written through the framework that XposedRuntime holds. */
object XposedBridge {
    fun log(text: String) = XposedRuntime.log(Log.INFO, text)

    fun log(throwable: Throwable) = XposedRuntime.log(Log.ERROR, throwable.toString(), throwable)
}
