// Stand-in for androidx.activity's activity-compose (setContent, PredictiveBackHandler,
// rememberLauncherForActivityResult) over the ComponentActivity stand-in.
package androidx.activity.compose

import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.*
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this, LocalView provides window.decorView, content = content) }
}

/** Over Compose's own, which takes back through the scene's navigation events, as dialogs do. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PredictiveBackHandler(enabled: Boolean = true, onBack: suspend (progress: Flow<BackEventCompat>) -> Unit) =
    androidx.compose.ui.backhandler.PredictiveBackHandler(enabled) { onBack(it.map { e -> BackEventCompat(e.touchX, e.touchY, e.progress, e.swipeEdge) }) }

fun interface ManagedActivityResultLauncher<I, O> { fun launch(input: I) }

/** The result goes to [onResult] as it was at launch. */
@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    return ManagedActivityResultLauncher { input ->
        activity.onResult = { code, data -> onResult(contract.parseResult(code, data)) }
        activity.startActivityForResult(contract.createIntent(activity, input), 0)
    }
}
