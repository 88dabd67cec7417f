/*
 * Holds the same three navigation states as NavigateRouteCallback and forwards each route to
 * customSideButtonAppNavigate in the same argument order, so a given route leads to the same state
 * changes through either class.
 */
package com.evroro.custom

import androidx.compose.runtime.MutableState

internal class NavigateRouteFallbackCallback(
    private val routeState: MutableState<Route>,
    private val skipCommittedReturnState: MutableState<Boolean>,
    private val displayedDetailState: MutableState<Route?>,
) : (Route) -> Unit {

    override fun invoke(route: Route) {
        customSideButtonAppNavigate(
            routeState,
            skipCommittedReturnState,
            displayedDetailState,
            route
        )
    }
}
