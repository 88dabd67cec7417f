package com.evroro.custom.xposed

import android.os.Handler
import android.os.Looper

object HandlerBridge {

    private val handler = Handler(Looper.getMainLooper())

    /** Runs the block on the main looper. */
    fun post(block: () -> Unit) {
        handler.post(block)
    }
}
