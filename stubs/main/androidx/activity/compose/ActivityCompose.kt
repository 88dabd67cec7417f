// Stand-in for androidx.activity's activity-compose (setContent, PredictiveBackHandler,
// rememberLauncherForActivityResult) over the ComponentActivity stand-in.
package androidx.activity.compose

import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this, LocalView provides window.decorView, content = content) }
}

@Composable
fun PredictiveBackHandler(enabled: Boolean = true, onBack: suspend (progress: Flow<BackEventCompat>) -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val currentOnBack by rememberUpdatedState(onBack)
    val handler = remember { ComponentActivity.BackHandler { scope.launch { currentOnBack(it) } } }
    SideEffect { handler.enabled = enabled }
    DisposableEffect(activity) { activity.backHandlers += handler; onDispose { activity.backHandlers -= handler } }
}

private var requestCodes = 0x5A00

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity, internal val contract: State<ActivityResultContract<I, O>>, internal val code: Int,
) {
    fun launch(input: I) = activity.startActivityForResult(contract.value.createIntent(activity, input), code)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult by rememberUpdatedState(onResult)
    val l = remember(activity) { ManagedActivityResultLauncher(activity, currentContract, requestCodes++) }
    DisposableEffect(l) {
        activity.resultCallbacks[l.code] = { code, data -> currentOnResult(l.contract.value.parseResult(code, data)) }
        onDispose { activity.resultCallbacks -= l.code }
    }
    return l
}
