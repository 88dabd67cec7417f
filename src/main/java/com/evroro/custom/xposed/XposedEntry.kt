/*
 * Routes the module's Xposed lifecycle callbacks to feature hooks. Each callback first binds this
 * module into XposedRuntime and SettingsReader, then installs what that process needs: the IME
 * cursor and side-key hooks in the system server, the shortcuts hook in its package, and the
 * shutter bridge in the camera once an application context exists.
 */
package com.evroro.custom.xposed

import android.os.Handler
import android.os.Looper

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

internal const val TAG = "EvroRoCustom"
const val CAMERA_PACKAGE = "com.oplus.camera"

class XposedEntry : XposedModule() {

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        // Binding comes before any install so the hooks can use this module through XposedRuntime
        // and SettingsReader in whichever callback runs first.
        XposedRuntime.bind(this)
        SettingsReader.bind(this)
    }

    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        XposedRuntime.bind(this)
        SettingsReader.bind(this)
        LegacyImeCursorHook.install()
        // The system server is passed under the package name "android" with its own class loader.
        SideKeyModule.install(PackageHookParam("android", param.classLoader))
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        XposedRuntime.bind(this)
        SettingsReader.bind(this)
        if (param.packageName == "com.coloros.shortcuts") {
            ShortcutsHook.install(PackageHookParam(param.packageName, param.classLoader))
        }
        if (param.packageName == CAMERA_PACKAGE) {
            installCameraBridgeWhenReady(param.classLoader)
        }
    }

    // Polls every 250 ms (up to 40 retries) until the camera process has an application context.
    private fun installCameraBridgeWhenReady(classLoader: ClassLoader, attempt: Int = 0) {
        val applicationContext = ContextResolver.applicationContext()
        // Retries while no context exists and attempts remain; 40 retries at 250 ms give about 10
        // seconds of waiting.
        if (applicationContext == null && attempt < 40) {
            Handler(Looper.getMainLooper()).postDelayed(
                { installCameraBridgeWhenReady(classLoader, attempt + 1) },
                250L
            )
            // Returning here stops a call that scheduled a retry from also reaching the install or
            // the log below.
            return
        }
        if (applicationContext != null) {
            CameraShutterBridge.install(applicationContext, classLoader)
        } else {
            // Reached only when attempt has reached 40 and there is still no context.
            XposedBridge.log("EvroRoCustom: camera process has no application context, bridge not installed")
        }
    }
}
