// Stand-in for libxposed's API (io.github.libxposed.api), which no registry here serves: only the
// members this project calls, written from its callers. The framework behind it is the host in
// stubs/host.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Executable

interface XposedInterface {
    fun log(priority: Int, tag: String?, message: String, throwable: Throwable?)

    /** Installs [hooker] around [origin]; every call of the method goes through it. */
    fun hook(origin: Executable, hooker: Hooker)

    /** Preferences that the module's app writes through its XposedService. */
    fun getRemotePreferences(group: String): SharedPreferences

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val executable: Executable
        val thisObject: Any?
        val args: List<Any?>

        /** Runs the rest of the chain, and at its end the original method, with [args]. */
        fun proceed(args: Array<Any?>): Any?
    }
}
