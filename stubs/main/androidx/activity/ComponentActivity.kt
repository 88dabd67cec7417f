// Stand-in for androidx.activity's ComponentActivity and BackEventCompat (the AAR can't be had
// here): a plain Activity that keeps setContent's content for the host to render and hands results
// to the launchers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable

class BackEventCompat(val touchX: Float, val touchY: Float, val progress: Float, val swipeEdge: Int)

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
    /** Takes the result of the last launched activity. */
    var onResult: ((Int, Intent?) -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { onResult?.invoke(resultCode, data) }
}
