// Stand-in for androidx.activity's ComponentActivity and BackEventCompat (the AAR can't be had
// here): a plain Activity that keeps the content that setContent gives (the host renders it), hands
// back presses and gestures to the predictive-back handlers and results to the launchers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow

class BackEventCompat(val touchX: Float, val touchY: Float, val progress: Float, val swipeEdge: Int)

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null

    /** A predictive-back handler; [onStart] gets the flow of one back. The last enabled one is on top. */
    class BackHandler(val onStart: (Flow<BackEventCompat>) -> Unit) { var enabled = true }
    val backHandlers = mutableListOf<BackHandler>()
    val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private var gesture: Channel<BackEventCompat>? = null

    private fun startBack() = backHandlers.lastOrNull { it.enabled }
        ?.let { h -> Channel<BackEventCompat>(Channel.UNLIMITED).also { gesture = it; h.onStart(it.consumeAsFlow()) } }

    fun backStarted(e: BackEventCompat) { backCancelled(); startBack()?.trySend(e) }
    fun backProgressed(e: BackEventCompat) { gesture?.trySend(e) }
    /** The gesture is let go: the flow throws CancellationException. */
    fun backCancelled() { gesture?.cancel(CancellationException("onBack cancelled")); gesture = null }

    /** Completes the started gesture (or a fresh flow at once); with no handler, finish(). */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() { (gesture ?: startBack())?.close() ?: finish(); gesture = null }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }
}
