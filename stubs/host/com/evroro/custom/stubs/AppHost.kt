// Stand-in for the phone's screen: renders MainActivity's content with Compose desktop inside Robolectric (the app's start command).
@file:OptIn(ExperimentalTestApi::class)

package com.evroro.custom.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.*
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.navigationevent.*
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import com.evroro.custom.MainActivity
import com.evroro.custom.data.*
import io.github.libxposed.service.XposedServiceHelper
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app: `mvn -q test -Dtest=AppHost -Dapp.steps="STEP;STEP"` renders MainActivity (411x891 dp)
 * and, at the start and after each step, prints the texts on screen and saves `target/app-host/NN.png`.
 * Steps: `tap:TEXT` (or content description), `type:LABEL=VALUE`, `back` (an open dialog takes it),
 * `back:0.2,0.6` a predictive back through those progresses (`back:0.2,cancel` let go), `pick:PATH`
 * answers the document picker (`pick:` cancels); each activity that the app started is printed too.
 * Options: `-Dapp.framework=lsposed|vector` (installs that manager), `-Dapp.module=active` (binds its
 * service), `-Dapp.scope=PKG,PKG` (the service's scope; all of ModuleScope's packages if not given),
 * `-Dapp.apps=PKG=LABEL,PKG=LABEL` (installs launcher apps).
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private fun opt(name: String) = System.getProperty("app.$name", "")

    @Test fun run() = renderApp(opt("framework"), opt("module") == "active", opt("scope").split(',').filter { it.isNotBlank() }.ifEmpty { ModuleScope.allPackages }) {
        val pm = shadowOf(activity.packageManager)
        opt("apps").split(',').filter { '=' in it }.map { it.split('=', limit = 2) }.forEach { (pkg, label) ->
            pm.installPackage(PackageInfo().apply { packageName = pkg })
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply { nonLocalizedLabel = label; activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        }
        val out = File("target/app-host").apply { deleteRecursively(); mkdirs() }
        ("start;" + opt("steps")).split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, s ->
            val arg = s.substringAfter(':', "")
            if (i > 0) when (s.substringBefore(':')) {
                "tap" -> tap(arg)
                "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
                "back" -> arg.split(',').let { a -> back(*a.mapNotNull { it.toFloatOrNull() }.toFloatArray(), cancel = "cancel" in a) }
                "pick" -> pick(arg.ifEmpty { null })
                else -> error("unknown step $s")
            }
            println("[$i] $s\n    " + texts().joinToString(" | ").replace('\n', ' '))
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("    activity started: ${it.toInsecureString()}") }
            out.resolve("%02d.png".format(i)).writeBytes(Image.makeFromBitmap(ui.captureToImage().asSkiaBitmap()).encodeToData()!!.bytes)
        }
    }
}

/** Installs "android" (system framework) and [framework]'s manager; not the camera or shortcuts apps. */
fun renderApp(framework: String = "", moduleActive: Boolean = false, scope: List<String> = ModuleScope.allPackages, block: AppScreen.() -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    val manager = mapOf("lsposed" to EnvStatus.LSPOSED_PACKAGE, "vector" to EnvStatus.VECTOR_PACKAGE)[framework]
    listOfNotNull(ModuleScope.SYSTEM_FRAMEWORK, manager).forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
    XposedServiceHelper.bind(null)
    if (moduleActive) XposedFramework(app, EnvStatus.frameworkName(manager) ?: "LSPosed").bindService(scope)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runSkikoComposeUiTest(Size(1080f, 2340f), Density(2.625f)) { AppScreen(this, activity).run { setContent { Content() }; settle(); block() } }
}

/** The rendered app. Back goes to the scene's navigation event handlers (the app's, dialogs'). */
class AppScreen(val ui: SkikoComposeUiTest, val activity: MainActivity) : NavigationEventInput() {
    private var sceneHandles = false
    override fun onHasEnabledHandlersChanged(hasEnabledHandlers: Boolean) { sceneHandles = hasEnabledHandlers }

    @Composable internal fun Content() {
        val d = LocalNavigationEventDispatcherOwner.current!!.navigationEventDispatcher
        DisposableEffect(d) { d.addInput(this@AppScreen); onDispose { d.removeInput(this@AppScreen) } }
        LocalInputModeManager.current.let { SideEffect { it.requestInputMode(InputMode.Touch) } }
        activity.content!!()
    }

    /** Until the texts stay the same for 300 ms (work on other threads). */
    fun settle() {
        var (last, same) = emptyList<String>() to 0
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); ui.waitForIdle(); texts().let { same = if (it == last) same + 1 else 0; last = it }; if (same == 3) return; Thread.sleep(100) }
    }

    fun tap(text: String) {
        val (exact, sub) = hasText(text) or hasContentDescription(text) to hasText(text, substring = true)
        first(exact and hasClickAction(), exact, sub and hasClickAction(), sub).performTouchInput { click() }; settle()
    }

    fun type(label: String, value: String) { first(hasSetTextAction() and hasText(label)).performTextReplacement(value); settle() }

    /** The first node of the first shown of [ms], else of the first one scrolled to. */
    private fun first(vararg ms: SemanticsMatcher) = ui.onAllNodes(ms.firstOrNull { ui.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        ?: ms[0].also { m -> ui.onAllNodes(hasScrollToNodeAction()).run { fetchSemanticsNodes().indices.forEach { runCatching { get(it).performScrollToNode(m) } } } }).onFirst()

    /** With [progress], a predictive back through those values, completed or [cancel]led. */
    fun back(vararg progress: Float, cancel: Boolean = false) {
        if (!sceneHandles) activity.onBackPressed() else {
            progress.forEachIndexed { i, p -> NavigationEvent(progress = p).let { if (i == 0) dispatchOnBackStarted(it) else dispatchOnBackProgressed(it) }; settle() }
            if (cancel) dispatchOnBackCancelled() else dispatchOnBackCompleted()
        }
        settle()
    }

    fun pick(path: String?) {
        val data = path?.let { Intent().setData(Uri.fromFile(File(it).absoluteFile)) }
        data?.let { shadowOf(activity.contentResolver).registerOutputStreamSupplier(it.data) { File(path).outputStream() } }
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data) }; settle()
    }

    fun texts(): List<String> = ui.onAllNodes(SemanticsMatcher("all") { true }, true).fetchSemanticsNodes().flatMap {
        it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }.filter { it.isNotBlank() }
}
