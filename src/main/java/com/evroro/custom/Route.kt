package com.evroro.custom

/**
 * Sealed, so a when over routes must cover every case with no else branch.
 */
sealed interface Route {
    data object Home : Route
    data object Advanced : Route
    data object AppProfiles : Route

    /** Route for a single gesture kind. */
    data class Gesture(val kind: GestureKind) : Route

    /** Route for editing the profile of one package. */
    data class AppProfileEdit(val packageName: String) : Route
    data object About : Route
    data object Feedback : Route
}
