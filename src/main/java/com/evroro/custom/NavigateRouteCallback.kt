/*
 * Wraps customSideButtonAppNavigate as a (Route) -> Unit value: the route, skip-committed-return
 * and displayed-detail states are fixed at construction, and each call supplies only the target
 * route.
 */
package com.evroro.custom

import androidx.compose.runtime.MutableState

internal class NavigateRouteCallback(
    private val routeState: MutableState<Route>,
    private val skipCommittedReturnState: MutableState<Boolean>,
    private val displayedDetailState: MutableState<Route?>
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
