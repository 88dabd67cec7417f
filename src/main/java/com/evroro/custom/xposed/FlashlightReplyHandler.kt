/*
 * Logs each message on its looper; ActionExecutor sends what 1 when the torch turns on and 0 when
 * it turns off.
 */
package com.evroro.custom.xposed

import android.os.Handler
import android.os.Looper
import android.os.Message

class FlashlightReplyHandler internal constructor(looper: Looper) : Handler(looper) {
    override fun handleMessage(message: Message) {
        XposedBridge.log("EvroRoCustom: flashlight service reply what=${message.what}")
    }
}
