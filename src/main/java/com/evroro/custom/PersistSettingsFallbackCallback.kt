/*
 * Same binding as PersistSettingsCallback: each call forwards the held state and the given
 * settings to customSideButtonAppPersist.
 */
package com.evroro.custom

import androidx.compose.runtime.MutableState
import com.evroro.custom.model.AppSettings

internal class PersistSettingsFallbackCallback(
    private val settingsState: MutableState<AppSettings>,
) : (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) = customSideButtonAppPersist(settingsState, settings)
}
