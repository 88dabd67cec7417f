package com.evroro.custom.xposed

import android.view.KeyEvent
import com.evroro.custom.model.AppSettings
import com.evroro.custom.model.SIDE_KEY_CODE
import io.github.libxposed.api.XposedInterface

/** Reads the settings that the app wrote to the framework's remote preferences. */
object SettingsReader {
    const val GROUP = "settings"
    const val KEY = "json"

    @Volatile
    private var api: XposedInterface? = null

    fun bind(value: XposedInterface) {
        api = value
    }

    /** Defaults when nothing was written yet or the stored text cannot be read. */
    fun load(): AppSettings = runCatching {
        api?.getRemotePreferences(GROUP)?.getString(KEY, null)?.let(AppSettings::fromJson)
    }.getOrNull() ?: AppSettings()

    /** The side key is the fixed SIDE_KEY_CODE; it is no longer a setting. */
    @Suppress("UNUSED_PARAMETER")
    fun matches(event: KeyEvent, settings: AppSettings): Boolean = event.keyCode == SIDE_KEY_CODE
}
