/*
 * Removes a global layout listener when the Compose effect that registered it is disposed.
 */
package com.evroro.custom

import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class ScreenCornerListenerDisposable(
    private val observer: ViewTreeObserver,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, so this
        // check skips the removal in that case.
        if (observer.isAlive) {
            observer.removeOnGlobalLayoutListener(listener)
        }
    }
}
