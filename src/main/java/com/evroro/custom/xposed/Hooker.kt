package com.evroro.custom.xposed

import java.lang.reflect.Member

/** Runs before a hooked method; setting [HookParam.result] skips the original. */
abstract class Hooker {
    open fun beforeHookedMethod(param: HookParam) {}

    class HookParam(val method: Member, val thisObject: Any?, val args: Array<Any?>) {
        internal var returnEarly = false

        var result: Any? = null
            set(value) {
                field = value
                returnEarly = true
            }
    }
}
