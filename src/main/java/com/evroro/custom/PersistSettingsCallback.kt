/*
 * Binds the settings state so that customSideButtonAppPersist can be passed where an (AppSettings)
 * -> Unit callback is expected.
 */
package com.evroro.custom

import androidx.compose.runtime.MutableState
import com.evroro.custom.model.AppSettings

internal class PersistSettingsCallback(
    private val settingsState: MutableState<AppSettings>,
) : (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) = customSideButtonAppPersist(settingsState, settings)
}
