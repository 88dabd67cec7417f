package com.evroro.custom.model

/**
 * The fields the gesture screen edits for an action; each action reads only its own.
 */
data class CustomActionSettings(
    val shortcutId: String = "",
    val packageName: String = "",
    val activityName: String = "",
    val intentAction: String = "",
    val urlScheme: String = "",
    val shellCommand: String = "",
    val commonAction: CommonAction? = null
)
