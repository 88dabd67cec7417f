// Stand-in for the Xposed framework (LSPosed / Vector) that loads the module on a phone: reads
// META-INF/xposed/java_init.list, creates the entry, attaches itself, calls the callbacks, keeps the
// hooks (a hooked method is called through call()), keeps the log, and serves remote preferences
// and the app-side XposedService from the Robolectric application's SharedPreferences.
package com.evroro.custom.stubs

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.robolectric.RuntimeEnvironment

class XposedFramework(
    val app: Application = RuntimeEnvironment.getApplication(),
    val frameworkName: String = "LSPosed",
    /** Whether requestScope is approved; false makes it fail with [scopeFailure]. */
    var approveScope: Boolean = true,
    var scopeFailure: String = "user denied",
    /** Where each log line goes as it comes (besides [logs]). */
    var onLog: (String) -> Unit = { println("[xposed] $it") },
) : XposedInterface {
    val logs = mutableListOf<String>()
    val hooks = linkedMapOf<Executable, MutableList<XposedInterface.Hooker>>()
    lateinit var module: XposedModule

    /** Whether the last [call] reached the original method (no hooker set a result). */
    var reachedOriginal = false
        private set

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        val line = message + (throwable?.takeIf { "$it" != message }?.let { " | $it" } ?: "")
        synchronized(logs) { logs += line }
        onLog(line)
    }

    override fun hook(origin: Executable, hooker: XposedInterface.Hooker) {
        hooks.getOrPut(origin) { mutableListOf() } += hooker
    }

    override fun getRemotePreferences(group: String): SharedPreferences =
        app.getSharedPreferences("xposed_remote_$group", Context.MODE_PRIVATE)

    /** Creates the entry class named in java_init.list, attaches this framework and calls onModuleLoaded. */
    fun load(classLoader: ClassLoader = javaClass.classLoader, processName: String = "system_server"): XposedModule {
        val entry = classLoader.getResourceAsStream("META-INF/xposed/java_init.list")!!.bufferedReader()
            .readLines().map { it.trim() }.first { it.isNotEmpty() && !it.startsWith("#") }
        module = classLoader.loadClass(entry).getDeclaredConstructor().newInstance() as XposedModule
        module.attachFramework(this)
        module.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {
            override val processName = processName
        })
        return module
    }

    fun systemServerStarting(classLoader: ClassLoader) =
        module.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam {
            override val classLoader = classLoader
        })

    fun packageReady(packageName: String, classLoader: ClassLoader = javaClass.classLoader) =
        module.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
            override val packageName = packageName
            override val classLoader = classLoader
        })

    /** Hooked methods of [cls] named [name] (any declared method of that name if none is hooked). */
    fun method(cls: Class<*>, name: String): Method =
        hooks.keys.filterIsInstance<Method>().firstOrNull { it.declaringClass == cls && it.name == name }
            ?: cls.declaredMethods.first { it.name == name }.also { it.isAccessible = true }

    fun isHooked(origin: Executable) = hooks[origin].orEmpty().isNotEmpty()

    /** Calls [method] as the ROM would: through its hookers in order, then the original unless one set a result. */
    fun call(method: Executable, thisObject: Any?, vararg args: Any?): Any? {
        reachedOriginal = false
        return next(method, thisObject, 0, arrayOf(*args))
    }

    private fun next(method: Executable, self: Any?, index: Int, callArgs: Array<Any?>): Any? {
        val hooker = hooks[method]?.getOrNull(index) ?: return original(method, self, callArgs)
        return hooker.intercept(object : XposedInterface.Chain {
            override val executable = method
            override val thisObject = self
            override val args = callArgs.toList()
            override fun proceed(args: Array<Any?>) = next(method, self, index + 1, args)
        })
    }

    private fun original(method: Executable, thisObject: Any?, args: Array<Any?>): Any? {
        reachedOriginal = true
        method.isAccessible = true
        return try {
            when (method) {
                is Method -> method.invoke(thisObject, *args)
                is Constructor<*> -> method.newInstance(*args)
                else -> error("cannot call $method")
            }
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /** The app-side service: what the module's app sees once the framework binds it. */
    inner class Service(initialScope: List<String> = emptyList()) : XposedService {
        override val frameworkName get() = this@XposedFramework.frameworkName
        override val scope = initialScope.toMutableList()

        override fun requestScope(packages: List<String>, listener: XposedService.OnScopeEventListener) {
            if (!approveScope) return listener.onScopeRequestFailed(scopeFailure)
            packages.filterNot(scope::contains).forEach(scope::add)
            listener.onScopeRequestApproved(packages)
        }

        override fun getRemotePreferences(group: String) = this@XposedFramework.getRemotePreferences(group)
    }

    /** Binds a [Service] through XposedServiceHelper, as the framework does for the module's app. */
    fun bindService(scope: List<String> = emptyList()): Service = Service(scope).also(XposedServiceHelper::bind)

    fun unbindService() = XposedServiceHelper.bind(null)
}
