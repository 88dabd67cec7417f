@file:OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)

package com.evroro.custom.stubs

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.activity.BackEventCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import com.evroro.custom.MainActivity
import com.evroro.custom.data.EnvStatus
import com.evroro.custom.data.ModuleScope
import io.github.libxposed.service.XposedServiceHelper
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app: `mvn -q test -Dtest=AppHost -Dapp.steps="STEP;STEP"` builds MainActivity under
 * Robolectric, renders what its setContent kept (headless Compose, 411x891 dp) and, at the start and
 * after each step, prints the texts on screen and saves `target/app-host/NN.png`. Steps:
 * `tap:TEXT` clicks that text or content description ([AppScreen.tap]); `type:LABEL=VALUE` sets the
 * field labelled LABEL; `back` presses back (an open dialog takes it), `back:0.2,0.6` is a predictive
 * back gesture through those progresses, `back:0.2,0.6,cancel` one let go; `pick:PATH` answers the
 * document picker (create / open) with that file, `pick:` cancels it; `wait:MS` lets UI time pass.
 * Options: `-Dapp.framework=lsposed|vector|none` installs that manager; `-Dapp.module=active` binds
 * the framework's service. E.g. `-Dapp.framework=lsposed -Dapp.module=active -Dapp.steps="tap:关于;back"`.
 * UI tests use [renderApp] and [AppScreen] the same way.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test fun run() = renderApp(System.getProperty("app.framework", "none"), System.getProperty("app.module") == "active") {
        val out = File("target/app-host").apply { deleteRecursively(); mkdirs() }
        ("start;" + System.getProperty("app.steps", "")).split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, s ->
            if (i > 0) step(s)
            println("[$i] $s\n    " + texts().joinToString(" | ").replace('\n', ' '))
            png(File(out, "%02d.png".format(i)))
        }
    }
}

/** Installs [framework]'s manager, binds the service if [moduleActive] and renders MainActivity for [block]. */
fun renderApp(framework: String = "none", moduleActive: Boolean = false, block: AppScreen.() -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    mapOf("lsposed" to EnvStatus.LSPOSED_PACKAGE, "vector" to EnvStatus.VECTOR_PACKAGE)[framework]
        ?.let { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
    XposedServiceHelper.bind(null)
    if (moduleActive) XposedFramework(app, EnvStatus.frameworkName(EnvStatus.frameworkPackage(app)) ?: "LSPosed").bindService(ModuleScope.allPackages)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runSkikoComposeUiTest(Size(1080f, 2340f), Density(2.625f)) {
        val screen = AppScreen(this, activity)
        setContent { screen.Content() }
        screen.apply { settle() }.block()
    }
}

/** The rendered app and the steps of [AppHost]; each step ends with [settle]. */
class AppScreen(val ui: SkikoComposeUiTest, val activity: MainActivity) {
    private var dialogOpen = false
    /** Takes back presses while the scene handles them itself (an open dialog), as a dialog's window does on a phone. */
    private val sceneBack = object : NavigationEventInput() {
        override fun onHasEnabledHandlersChanged(hasEnabledHandlers: Boolean) { dialogOpen = hasEnabledHandlers }
        fun complete() = dispatchOnBackCompleted()
    }

    @Composable internal fun Content() {
        val d = LocalNavigationEventDispatcherOwner.current!!.navigationEventDispatcher
        DisposableEffect(d) { d.addInput(sceneBack); onDispose { d.removeInput(sceneBack) } }
        LocalInputModeManager.current.let { SideEffect { it.requestInputMode(InputMode.Touch) } }   // a phone's touch mode
        activity.content!!()
    }

    /** Runs the main looper and the UI until the texts stay the same for 300 ms (work on other threads). */
    fun settle() {
        var (last, same) = emptyList<String>() to 0
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); ui.waitForIdle(); texts().let { same = if (it == last) same + 1 else 0; last = it }; if (same == 3) return; Thread.sleep(100) }
    }

    /** The first node matching one of [ms] in turn, else the first one scrolled to. */
    fun node(vararg ms: SemanticsMatcher): SemanticsNodeInteraction {
        ms.firstOrNull { ui.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }?.let { return ui.onAllNodes(it).onFirst() }
        val lists = ui.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(ms[0]) } }
        return ui.onAllNodes(ms[0]).onFirst()
    }

    /** Touches [text] (or content description; a touch leaves no mouse hover): clickable before not, exact before containing. */
    fun tap(text: String) {
        val (exact, sub) = hasText(text) or hasContentDescription(text) to hasText(text, substring = true)
        node(exact and hasClickAction(), exact, sub and hasClickAction(), sub).performTouchInput { click() }; settle()
    }

    fun type(label: String, value: String) { node(hasSetTextAction() and hasText(label)).performTextReplacement(value); settle() }

    /** Back press; with [progress], a predictive-back gesture through those values, completed or [cancel]led. */
    fun back(vararg progress: Float, cancel: Boolean = false) {
        if (dialogOpen) return sceneBack.complete().also { settle() }
        progress.forEachIndexed { i, p -> BackEventCompat(0f, 1000f, p, 0).let { if (i == 0) activity.backStarted(it) else activity.backProgressed(it) }; settle() }
        if (cancel) activity.backCancelled() else activity.onBackPressed(); settle()
    }

    /** Answers the last document picker with the file at [path] (a file:// Uri), or cancels it when null. */
    fun pick(path: String?) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no picker was started")
        val data = path?.let { File(it).absoluteFile }?.let { f ->
            val uri = Uri.fromFile(f)
            shadowOf(activity.contentResolver).run { registerInputStreamSupplier(uri) { f.inputStream() }; registerOutputStreamSupplier(uri) { f.outputStream() } }
            Intent().setData(uri)
        }
        shadowOf(activity).receiveResult(started.intent, if (data != null) RESULT_OK else RESULT_CANCELED, data); settle()
    }

    fun step(s: String) {
        val arg = s.substringAfter(':', "")
        when (s.substringBefore(':')) {
            "tap" -> tap(arg)
            "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
            "back" -> arg.split(',').let { a -> back(*a.mapNotNull { it.toFloatOrNull() }.toFloatArray(), cancel = "cancel" in a) }
            "pick" -> pick(arg.ifEmpty { null })
            "wait" -> { ui.mainClock.advanceTimeBy(arg.toLong()); settle() }
            else -> error("unknown step '$s'")
        }
    }

    /** The texts on screen (texts and field contents), in tree order. */
    fun texts(): List<String> = ui.onAllNodes(SemanticsMatcher("all") { true }, true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(Text).orEmpty().map { t -> t.text } + listOfNotNull(it.config.getOrNull(EditableText)?.text) }.filter { it.isNotBlank() }

    fun png(file: File) = file.writeBytes(Image.makeFromBitmap(ui.captureToImage().asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
}
