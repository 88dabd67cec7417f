/*
 * Binds a sequence string to an action, with custom settings and both flags optional.
 */
package com.evroro.custom.model

data class MorseBinding(
    val sequence: String,
    val action: ActionType,
    val custom: CustomActionSettings = CustomActionSettings(),
    val wakeScreen: Boolean = false,
    val vibrationEnabled: Boolean = false
)
