// Stand-in for libxposed's API (io.github.libxposed.api): the module base class. The framework
// creates the entry class with no arguments and then attaches itself, which every call goes to.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Executable

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    private lateinit var base: XposedInterface

    fun attachFramework(framework: XposedInterface) {
        base = framework
    }

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) =
        base.log(priority, tag, message, throwable)

    override fun hook(origin: Executable, hooker: XposedInterface.Hooker) = base.hook(origin, hooker)

    override fun getRemotePreferences(group: String): SharedPreferences = base.getRemotePreferences(group)
}
