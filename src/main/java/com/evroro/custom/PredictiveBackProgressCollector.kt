/*
 * Feeds predictive back gesture events into an Animatable, snapping it straight to each event's
 * progress with no animation between events.
 */
package com.evroro.custom

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.FlowCollector

internal class PredictiveBackProgressCollector(
    private val predictiveProgress: Animatable<Float, AnimationVector1D>,
) : FlowCollector<BackEventCompat> {

    /**
     * Clamping keeps the value inside 0..1, so a reported progress of 1.2 snaps to 1f and -0.1
     * snaps to 0f.
     */
    override suspend fun emit(value: BackEventCompat) = predictiveProgress.snapTo(value.progress.coerceIn(0f, 1f))
}
