// Stand-in for the Xposed framework (LSPosed / Vector): loads the module, keeps hooks and log, serves remote preferences and the app's service.
package com.evroro.custom.stubs

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.Executable
import java.lang.reflect.Method
import org.robolectric.RuntimeEnvironment

class XposedFramework(
  val app: Application = RuntimeEnvironment.getApplication(),
  val frameworkName: String = "LSPosed",
  var approveScope: Boolean = true,
  var scopeFailure: String = "user denied",
) : XposedInterface {
  val logs = mutableListOf<String>()
  val hooks = mutableMapOf<Executable, MutableList<XposedInterface.Hooker>>()

  /** Whether the last [call] reached the original. */
  var reachedOriginal = false

  /**
   * Only the message is kept; priority, tag and throwable are dropped. A real framework writes
   * them to its log as well.
   */
  override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
    synchronized(logs) { logs += message }
  }

  override fun hook(origin: Executable, hooker: XposedInterface.Hooker) {
    hooks.getOrPut(origin) { mutableListOf() } += hooker
  }

  /**
   * Backed by the application's own SharedPreferences, so the module side can edit them and sees
   * the app's writes at once. The real framework's module-side remote preferences are read-only.
   */
  override fun getRemotePreferences(group: String): SharedPreferences =
    app.getSharedPreferences("xposed_remote_$group", Context.MODE_PRIVATE)

  /** Loads the java_init.list entry; calls system_server's callbacks, then [packages]'. */
  fun start(systemServerLoader: ClassLoader, vararg packages: String) {
    val entry = javaClass.classLoader.getResource("META-INF/xposed/java_init.list")!!.readText().trim()
    val module = Class.forName(entry).getDeclaredConstructor().newInstance() as XposedModule
    module.attachFramework(this)
    module.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {})
    module.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam { override val classLoader = systemServerLoader })
    for (name in packages) {
      module.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
        override val packageName = name
        override val classLoader = XposedFramework::class.java.classLoader
      })
    }
  }

  /** Calls [method] through its hookers, then the original unless one set a result. */
  fun call(method: Method, thisObject: Any?, vararg args: Any?): Any? {
    reachedOriginal = false
    return next(method, thisObject, 0, arrayOf(*args))
  }

  private fun next(method: Method, self: Any?, index: Int, callArgs: Array<Any?>): Any? {
    val hooker = hooks[method]?.getOrNull(index)
    if (hooker == null) {
      reachedOriginal = true
      return method.apply { isAccessible = true }.invoke(self, *callArgs)
    }
    return hooker.intercept(object : XposedInterface.Chain {
      override val executable = method
      override val thisObject = self
      override val args = callArgs.toList()
      override fun proceed(args: Array<Any?>) = next(method, self, index + 1, args)
    })
  }

  fun bindService(initialScope: List<String> = emptyList()): XposedService = object : XposedService {
    override val frameworkName = this@XposedFramework.frameworkName
    override val scope = initialScope.toMutableList()

    override fun requestScope(packages: List<String>, listener: XposedService.OnScopeEventListener) {
      if (!approveScope) return listener.onScopeRequestFailed(scopeFailure)
      scope += packages - scope.toSet()
      listener.onScopeRequestApproved(packages)
    }

    override fun getRemotePreferences(group: String) = this@XposedFramework.getRemotePreferences(group)
  }.also(XposedServiceHelper::bind)
}
