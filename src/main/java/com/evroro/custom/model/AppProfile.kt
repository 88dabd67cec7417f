/*
 * Holds one app's per-gesture settings; actionFor and customFor pick the single, double or long
 * field for a Gesture, and AppSettings stores profiles in its appProfiles array.
 */
package com.evroro.custom.model

data class AppProfile(
    val packageName: String = "",
    val label: String = "",
    val enabled: Boolean = true,
    val singleAction: ActionType? = null,
    val singleCustom: CustomActionSettings = CustomActionSettings(),
    val doubleAction: ActionType? = null,
    val doubleCustom: CustomActionSettings = CustomActionSettings(),
    val longAction: ActionType? = null,
    val longCustom: CustomActionSettings = CustomActionSettings()
) {
    /**
     * With no else branch, a new Gesture constant must be mapped here and in customFor before this
     * compiles.
     */
    fun actionFor(gesture: Gesture): ActionType? {
        return when (gesture) {
            Gesture.SINGLE -> singleAction
            Gesture.DOUBLE -> doubleAction
            Gesture.LONG -> longAction
        }
    }

    fun customFor(gesture: Gesture): CustomActionSettings {
        return when (gesture) {
            Gesture.SINGLE -> singleCustom
            Gesture.DOUBLE -> doubleCustom
            Gesture.LONG -> longCustom
        }
    }
}
