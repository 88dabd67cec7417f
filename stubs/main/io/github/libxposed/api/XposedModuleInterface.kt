// Stand-in for libxposed's API (io.github.libxposed.api): the callbacks a module gets and their
// parameters, only the members this project calls.
package io.github.libxposed.api

interface XposedModuleInterface {
    fun onModuleLoaded(param: ModuleLoadedParam) {}

    fun onSystemServerStarting(param: SystemServerStartingParam) {}

    fun onPackageReady(param: PackageReadyParam) {}

    interface ModuleLoadedParam

    interface SystemServerStartingParam {
        val classLoader: ClassLoader
    }

    interface PackageReadyParam {
        val packageName: String
        val classLoader: ClassLoader
    }
}
