@file:OptIn(ExperimentalTestApi::class)

package com.evroro.custom

import androidx.compose.ui.test.*
import com.evroro.custom.model.AppSettings
import com.evroro.custom.stubs.AppScreen
import com.evroro.custom.xposed.SettingsReader.GROUP
import com.evroro.custom.xposed.SettingsReader.KEY
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/** The saved settings: the app's preferences, which a bound framework's remote preferences must hold too. */
fun saved(): AppSettings {
    val json = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).getString(KEY, null)!!
    AppStore.service.value?.let { assertEquals(json, it.getRemotePreferences(GROUP).getString(KEY, null)) }
    return AppSettings.fromJson(json)
}

/** Whether a text on screen contains [text]. */
fun AppScreen.sees(text: String) = texts().any { text in it }

fun AppScreen.has(m: SemanticsMatcher) = ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

fun AppScreen.checked(option: String) = has(hasText(option) and hasContentDescription("已选择"))
