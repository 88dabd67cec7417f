// Stand-in for Compose's Android glue (ui's AndroidCompositionLocals): LocalContext and LocalView,
// provided by the setContent stand-in. The file name keeps its facade class clear of ui-desktop's.
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("no LocalContext") }
val LocalView = staticCompositionLocalOf<View> { error("no LocalView") }
