package com.evroro.custom.xposed

import com.evroro.custom.onXposedFailure
import java.lang.reflect.Method

/** Finds classes and hooks methods through the XposedInterface that XposedRuntime holds. */
object XposedHelpers {
    fun findClass(className: String, classLoader: ClassLoader?): Class<*> = Class.forName(className, false, classLoader)

    /** Hooks every method of [cls] named [methodName]; throws when there is none. */
    fun hookAllMethods(cls: Class<*>, methodName: String, hooker: Hooker): Int {
        val methods = cls.declaredMethods.filter { it.name == methodName }
        if (methods.isEmpty()) throw NoSuchMethodException("${cls.name}.$methodName")
        methods.forEach { hook(it, hooker) }
        return methods.size
    }

    /** The parameter types come first and the hooker last. */
    fun hookMethod(cls: Class<*>, methodName: String, vararg typesAndHooker: Any) {
        val types = typesAndHooker.dropLast(1).map { it as Class<*> }.toTypedArray()
        val method = cls.getDeclaredMethod(methodName, *types)
        hook(method, typesAndHooker.last() as Hooker)
    }

    fun hookMethod(className: String, classLoader: ClassLoader?, methodName: String, vararg typesAndHooker: Any) =
        hookMethod(findClass(className, classLoader), methodName, *typesAndHooker)

    fun getObjectField(obj: Any?, fieldName: String): Any? {
        var cls: Class<*>? = obj!!.javaClass
        while (cls != null) {
            runCatching { cls!!.getDeclaredField(fieldName) }.getOrNull()?.let {
                it.isAccessible = true
                return it.get(obj)
            }
            cls = cls.superclass
        }
        throw NoSuchFieldException("${obj.javaClass.name}.$fieldName")
    }

    private fun hook(method: Method, hooker: Hooker) {
        val api = XposedRuntime.api ?: throw IllegalStateException("module not bound to a framework")
        method.isAccessible = true
        api.hook(method) { chain ->
            val param = Hooker.HookParam(method, chain.thisObject, chain.args.toTypedArray())
            // A failing hook is logged and the original method runs as if unhooked.
            runCatching { hooker.beforeHookedMethod(param) }.onXposedFailure("hook ${method.name}")
            if (param.returnEarly) param.result else chain.proceed(param.args)
        }
    }
}
