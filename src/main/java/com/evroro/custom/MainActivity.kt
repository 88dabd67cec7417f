/*
 * Builds the settings UI in Compose: one activity hosts a composable that loads AppSettings from
 * AppStore, tracks the current route and draws the home and about tabs or a detail screen sliding
 * over its parent. Each screen gets the current settings and a persist callback, and every edit
 * hands back a copy() of those settings, so screens keep no settings state of their own. AppStore
 * writes the JSON to local SharedPreferences and, while an Xposed service is bound, to that
 * service's remote preferences too. Navigation keeps two states, the target route and the detail
 * being drawn, and a route effect and a predictive back handler bring them together with a slide
 * animation.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.evroro.custom

import android.content.*
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.*
import androidx.activity.ComponentActivity
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import com.evroro.custom.data.*
import com.evroro.custom.model.*
import com.evroro.custom.xposed.SettingsReader
import io.github.libxposed.service.*
import kotlinx.coroutines.*
import kotlin.math.roundToLong

internal val AppBlue = Color(0xFF2F6BFF)
internal val AppBlueSoft = Color(0xFFEAF1FF)
internal val AppMuted = Color(0xFF7A8699)
internal val AppBorder = Color(0xFFE2E9F2)
internal val AppText = Color(0xFF18202B)
/**
 * Private because it only feeds the background and surface slots of the color scheme below, while
 * the other colors are also used directly by rows and labels.
 */
private val AppPage = Color(0xFFF5F8FC)

private const val REPO_URL = "https://github.com/exampleuser/LingXiSideKey"
private const val ORIGIN_URL = "https://github.com/ExampleAuthor/OppoCustomSideButtonFunctions"

/**
 * Every action type except CAMERA_SHUTTER. Gesture and Morse editors offer this list, and in
 * ProfileEditScreen only a profile whose package equals ModuleScope.CAMERA gets the full list.
 */
private val GLOBAL_TYPES = ActionType.entries - ActionType.CAMERA_SHUTTER

/**
 * Each screen commits a new settings value through this, building it with copy() from the settings
 * it was given.
 */
private typealias Persist = (AppSettings) -> Unit

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletons.appContent)
    }
}

/**
 * Home screen rows, in declaration order. The first three wrap a Gesture and reuse its title, and
 * the rest have a null gesture and are handled by the when in GestureScreen.
 */
enum class GestureKind(val title: String, val gesture: Gesture? = null) {
    SINGLE(Gesture.SINGLE.title, Gesture.SINGLE),
    DOUBLE(Gesture.DOUBLE.title, Gesture.DOUBLE),
    LONG(Gesture.LONG.title, Gesture.LONG),
    MORSE("摩斯电码序列"),
    COMBINATION("侧键组合"),
    CURSOR("光标控制")
}

/** The saved settings and, while the module is active, the framework's service. */
internal object AppStore : XposedServiceHelper.OnServiceListener {
    /**
     * Compose state, so anything reading it recomposes when a service binds or dies; null while
     * none is bound.
     */
    val service = mutableStateOf<XposedService?>(null)
    /**
     * Set by load(). A save() before any load skips the local write and reaches only a bound
     * service.
     */
    private var prefs: SharedPreferences? = null

    fun load(context: Context): AppSettings {
        // Registers only while prefs is still null, so only the first load registers the listener.
        if (prefs == null) XposedServiceHelper.registerListener(this)
        val p = context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE).also { prefs = it }
        // A missing key and JSON that fails to parse both give a default AppSettings(). The bad
        // string stays stored until the next save overwrites it.
        return p.getString(SettingsReader.KEY, null)?.let { runCatching { AppSettings.fromJson(it) }.getOrNull() } ?: AppSettings()
    }

    fun save(json: String) {
        // apply() writes asynchronously, and the same JSON then goes to the remote preferences if
        // a service is bound.
        prefs?.edit()?.putString(SettingsReader.KEY, json)?.apply()
        service.value?.let { writeRemote(it, json) }
    }

    /**
     * runCatching drops any failure from the remote preferences, so a failing service call does
     * not stop a save.
     */
    private fun writeRemote(service: XposedService, json: String) = runCatching {
        service.getRemotePreferences(SettingsReader.GROUP).edit().putString(SettingsReader.KEY, json).apply()
    }

    // Settings saved while no service was bound reach the module once one is.
    override fun onServiceBind(service: XposedService) {
        this.service.value = service
        // Pushes the last locally saved JSON; nothing is pushed if load() has not run yet or
        // nothing was ever saved.
        prefs?.getString(SettingsReader.KEY, null)?.let { writeRemote(service, it) }
    }

    override fun onServiceDied(service: XposedService) {
        // Identity check, so a death notice for an older service does not clear a newer binding.
        if (this.service.value === service) this.service.value = null
    }
}

internal fun refreshScopeCheck(scopeState: MutableState<List<String>?>) {
    // Null both when no service is bound and when reading the scope throws; ScopeCheckCard then
    // shows its unknown status.
    scopeState.value = runCatching { AppStore.service.value?.scope?.toList() }.getOrNull()
}

/**
 * The state is set first so the UI recomposes at once, then the same value is serialized and
 * saved.
 */
internal fun customSideButtonAppPersist(settingsState: MutableState<AppSettings>, settings: AppSettings) {
    settingsState.value = settings
    AppStore.save(settings.toJson())
}

/** A child route shows at once; a leaving detail stays until it has slid out, unless a predictive back did that. */
internal fun customSideButtonAppNavigate(
    routeState: MutableState<Route>,
    skipCommittedReturnState: MutableState<Boolean>,
    displayedDetailState: MutableState<Route?>,
    route: Route
) {
    // Only a direct child of the current route becomes the drawn detail right away, e.g. Home to
    // Advanced. Going back, e.g. Advanced to Home, leaves the old detail in place so the route
    // effect can slide it out. A switch between roots such as Home to About changes nothing here.
    if (route.parent == routeState.value) {
        displayedDetailState.value = route
        // A forward step clears the flag so a later return slides out normally.
        skipCommittedReturnState.value = false
    }
    routeState.value = route
}

/**
 * Two levels: Home and About are roots, AppProfileEdit sits under AppProfiles, and the other
 * routes sit under Home. With no else branch, a new Route subtype must be placed here before the
 * code compiles.
 */
private val Route.parent: Route?
    get() = when (this) {
        Route.Home, Route.About -> null
        Route.Advanced, Route.AppProfiles, is Route.Gesture, Route.Feedback -> Route.Home
        is Route.AppProfileEdit -> Route.AppProfiles
    }

@Composable
fun CustomSideButtonApp() {
    val context = LocalContext.current
    // remember keeps the loaded settings, so AppStore.load runs once while this composable stays
    // in the composition.
    val settingsState = remember { mutableStateOf(AppStore.load(context)) }
    val persist = remember { PersistSettingsCallback(settingsState) }
    val routeState = remember { mutableStateOf<Route>(Route.Home) }
    val skipCommittedReturn = remember { mutableStateOf(false) }
    val displayedDetail = remember { mutableStateOf<Route?>(null) }
    val navigate = remember { NavigateRouteCallback(routeState, skipCommittedReturn, displayedDetail) }
    // 0: the displayed detail in place; 1: moved out to the right.
    val slide = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val route = routeState.value
    val detail = displayedDetail.value
    // True while the slide runs or while the drawn detail differs from the route, e.g. route Home
    // with Advanced still drawn after a back.
    val transitioning = slide.isRunning || (detail != null && detail != route)

    // Restarts on each route change, using the detail captured at that composition. A stale detail
    // slides out over 220 ms, unless a predictive back already moved it out, and is then replaced
    // by the new route if that has a parent, else cleared. The snap to 0 runs in every case, so
    // the next detail starts in place.
    LaunchedEffect(route) {
        if (detail != null && detail != route) {
            if (!skipCommittedReturn.value) slide.animateTo(1f, tween(220))
            // e.g. AppProfileEdit to AppProfiles keeps AppProfiles as the detail over Home, while
            // Advanced to Home clears it.
            displayedDetail.value = route.takeIf { it.parent != null }
        }
        slide.snapTo(0f)
        skipCommittedReturn.value = false
    }

    // Disabled on Home and during a transition, so a second back cannot start mid-slide; a back on
    // Home goes to other back handling.
    PredictiveBackHandler(enabled = route != Route.Home && !transitioning) { progress ->
        try {
            progress.collect(PredictiveBackProgressCollector(slide))
        } catch (e: CancellationException) {
            // A cancelled gesture springs the detail back to 0, and the rethrow lets the handler
            // see the cancellation.
            scope.launch { slide.animateTo(0f) }
            throw e
        }
        // On commit the detail finishes sliding out in 160 ms, and the flag stops the route effect
        // from animating it again. On About there is no detail, and the parent fallback sends the
        // app to Home.
        scope.launch {
            if (detail != null) {
                slide.animateTo(1f, tween(160))
                skipCommittedReturn.value = true
            }
            navigate(route.parent ?: Route.Home)
        }
    }

    // The moving detail takes the screen's corner radius.
    val view = LocalView.current
    var cornerPx by remember { mutableFloatStateOf(0f) }
    DisposableEffect(view) {
        val observer = view.viewTreeObserver
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // Rounded corner insets exist only from API 31. On older versions the radius stays 0
            // and the moving detail is clipped square.
            if (Build.VERSION.SDK_INT >= 31) {
                cornerPx = view.rootWindowInsets?.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius?.toFloat() ?: 0f
            }
        }
        observer.addOnGlobalLayoutListener(listener)
        // Called once directly so the radius is set before the first layout callback arrives.
        listener.onGlobalLayout()
        ScreenCornerListenerDisposable(observer, listener)
    }

    MaterialTheme(
        lightColorScheme(
            primary = AppBlue, primaryContainer = AppBlueSoft, secondaryContainer = AppBlueSoft, background = AppPage,
            surface = AppPage, surfaceContainer = Color.White, surfaceContainerHigh = Color.White,
            surfaceContainerHighest = Color(0xFFE6ECF4), onSurface = AppText, onBackground = AppText
        )
    ) {
        val settings = settingsState.value
        Box(Modifier.fillMaxSize()) {
            // The parent screen is drawn only when it can be seen: with no detail, during a
            // transition or while the detail is moved. With a detail at rest it is skipped, so
            // only one screen is composed.
            if (detail == null || transitioning || slide.value > 0f) RouteScreen(detail?.parent ?: route, settings, persist, navigate)
            if (detail != null) {
                Box(
                    Modifier.fillMaxSize().graphicsLayer {
                        // slide 0..1 maps to 0..full width, e.g. 0.5 on a 1080 px wide layer
                        // shifts it 540 px to the right.
                        translationX = slide.value * size.width
                        shape = RoundedCornerShape(cornerPx)
                        // Clips to the rounded shape only while the detail is moved; at rest it
                        // fills the screen with square corners.
                        clip = slide.value > 0f
                    }
                ) { RouteScreen(detail, settings, persist, navigate) }
            }
            // Drawn last, so while transitioning this full-screen box sits above both screens and
            // gets pointer input before them.
            if (transitioning) Box(Modifier.fillMaxSize().pointerInput(Unit, ConsumePointerEventsHandler))
        }
    }
}

@Composable
private fun RouteScreen(route: Route, settings: AppSettings, persist: Persist, navigate: (Route) -> Unit) {
    val context = LocalContext.current
    // Roots have no parent, so back on them does nothing.
    val back: () -> Unit = { route.parent?.let(navigate) }
    // An AppProfileEdit whose package is no longer in the settings, e.g. just after deleting it,
    // draws nothing.
    when (route) {
        Route.Home -> TabScaffold(route, navigate) { HomeScreen(it, settings, persist, navigate) }
        Route.About -> TabScaffold(route, navigate) { AboutScreen(it, context) }
        Route.Advanced -> DetailScaffold("高级设置", back) { AdvancedScreen(it, settings, persist) }
        Route.AppProfiles -> DetailScaffold("按应用配置", back) { ProfilesScreen(it, settings, persist, navigate) }
        is Route.Gesture -> DetailScaffold(route.kind.title, back) { GestureScreen(it, route.kind, settings, persist) }
        is Route.AppProfileEdit -> settings.appProfiles.firstOrNull { it.packageName == route.packageName }?.let { profile ->
            DetailScaffold(profile.label, back) { ProfileEditScreen(it, profile, settings, persist) }
        }
        Route.Feedback -> DetailScaffold("问题反馈", back) { FeedbackScreen(it, context) }
    }
}

@Composable
private fun TabScaffold(route: Route, navigate: (Route) -> Unit, content: @Composable (PaddingValues) -> Unit) = Scaffold(
    bottomBar = {
        NavigationBar {
            // Tab selection comes from the route, so there is no separate tab state.
            NavigationBarItem(route == Route.Home, { navigate(Route.Home) }, ComposableSingletons.homeIcon, label = ComposableSingletons.homeLabel)
            NavigationBarItem(route == Route.About, { navigate(Route.About) }, ComposableSingletons.aboutIcon, label = ComposableSingletons.aboutLabel)
        }
    },
    content = content
)

/**
 * Top bar with a back button that calls onBack, and content that gets the scaffold padding through
 * NoBottomPaddingValues.
 */
@Composable
private fun DetailScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) = Scaffold(
    topBar = { TopAppBar({ Text(title) }, navigationIcon = { IconButton(onBack, content = ComposableSingletons.backIcon) }) }
) { content(NoBottomPaddingValues(it)) }

/**
 * Every screen body is this list: scaffold padding outside, 16 dp sides and 32 dp bottom inside,
 * so the last item can scroll clear of the edge.
 */
@Composable
private fun ScreenList(padding: PaddingValues, center: Boolean = false, content: LazyListScope.() -> Unit) = LazyColumn(
    Modifier.fillMaxSize().padding(padding),
    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 32.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = if (center) Alignment.CenterHorizontally else Alignment.Start,
    content = content
)

@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) = Card(
    Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), CardDefaults.cardColors(containerColor = Color.White),
    border = BorderStroke(1.dp, AppBorder), content = content
)

private fun LazyListScope.groupItem(content: @Composable ColumnScope.() -> Unit) = item { Group(content) }

@Composable
private fun TextRow(title: String, summary: String?, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) = Row(
    modifier.fillMaxWidth().padding(14.dp, 10.dp), verticalAlignment = Alignment.CenterVertically
) {
    Column(Modifier.weight(1f)) {
        Text(title, color = AppText)
        summary?.let { Text(it, color = AppMuted, style = MaterialTheme.typography.bodySmall) }
    }
    // Takes the remaining width after the weighted column, e.g. a switch, chevron, check or status
    // text.
    trailing?.invoke()
}

/** A row that opens something (chevron) or, with [checked], toggles a switch. */
@Composable
private fun SettingRow(title: String, summary: String? = null, checked: Boolean? = null, onClick: () -> Unit) =
    TextRow(title, summary, Modifier.clickable(onClick = onClick)) {
        // The switch and the row share onClick, and the switch's new value is ignored, so the
        // caller must flip its own field.
        if (checked != null) Switch(checked, { onClick() }) else Icon(Icons.Default.ChevronRight, null, tint = AppMuted)
    }

@Composable
private fun <T> OptionList(
    options: List<T>,
    selected: T?,
    title: (T) -> String,
    check: @Composable () -> Unit = ComposableSingletons.checkIcon,
    header: (@Composable () -> Unit)? = null,
    onSelect: (T) -> Unit
) = Group {
    header?.invoke()
    // Only an option equal to selected gets the check, so a null selection checks none.
    options.forEach { option -> TextRow(title(option), null, Modifier.clickable { onSelect(option) }, check.takeIf { option == selected }) }
}

/**
 * Single-line field that passes each keystroke straight to onChange, so callers persist on every
 * change.
 */
@Composable
private fun Field(value: String, label: @Composable () -> Unit, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, modifier, label = label, singleLine = true)

@Composable
internal fun SectionLabel(text: String) = Text(
    text, Modifier.padding(start = 4.dp, top = 10.dp), AppBlue,
    fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelLarge
)

@Composable
internal fun InfoCard(text: String) = Row(Modifier.fillMaxWidth().background(AppBlueSoft, RoundedCornerShape(12.dp)).padding(12.dp)) {
    Icon(Icons.Default.Info, null, Modifier.size(18.dp), tint = AppBlue)
    Spacer(Modifier.width(8.dp))
    Text(text, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun IconBadge(icon: ImageVector, size: Dp, iconSize: Dp) = Box(
    Modifier.size(size).background(AppBlueSoft, RoundedCornerShape(size * 0.3f)), contentAlignment = Alignment.Center
) { Icon(icon, null, Modifier.size(iconSize), tint = AppBlue) }

@Composable
private fun AddButton(text: String, onClick: () -> Unit) = Button(onClick, Modifier.fillMaxWidth()) {
    Icon(Icons.Default.Add, null)
    Spacer(Modifier.width(8.dp))
    Text(text)
}

/**
 * Failure to start an activity, e.g. when nothing handles the URL, is swallowed without a message.
 */
private fun openUrl(context: Context, url: String) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

@Composable
private fun HomeScreen(padding: PaddingValues, settings: AppSettings, persist: Persist, navigate: (Route) -> Unit) = ScreenList(padding) {
    item(content = ComposableSingletons.envStatusItem)
    item(content = ComposableSingletons.featuresLabel)
    groupItem {
        Text("工作模式", Modifier.padding(start = 14.dp, top = 12.dp))
        Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips act as a single choice: the chip matching the stored mode is selected, and
            // tapping any chip persists its mode.
            OperationMode.entries.forEach { mode ->
                FilterChip(settings.operationMode == mode, { persist(settings.copy(operationMode = mode)) }, { Text(mode.title) })
            }
        }
        GestureKind.entries.forEach { kind -> SettingRow(kind.title) { navigate(Route.Gesture(kind)) } }
    }
    item(content = ComposableSingletons.otherSettingsLabel)
    groupItem {
        SettingRow("高级设置", "振动与提示、作用域检查、配置备份") { navigate(Route.Advanced) }
        SettingRow("按应用配置") { navigate(Route.AppProfiles) }
        SettingRow("问题反馈") { navigate(Route.Feedback) }
    }
}

@Composable
internal fun EnvStatusRow() {
    val context = LocalContext.current
    val service = AppStore.service.value
    // Null until the probe finishes on the IO dispatcher. first is root availability, and second
    // goes to EnvStatus.frameworkName and decides which dialog opens.
    val env by produceState<Pair<Boolean, String?>?>(null, context) { value = withContext(Dispatchers.IO, EnvStatusProbe(context)) }
    var dialog by remember { mutableStateOf(false) }
    var rebootResult by remember { mutableStateOf<String?>(null) }
    // A bound service names the framework itself; otherwise the probe's result is used, and that
    // is null if nothing was found.
    val framework = service?.frameworkName ?: EnvStatus.frameworkName(env?.second)
    // With the module active, the framework and module cells open the framework manager; otherwise
    // they open a dialog.
    val onModule: () -> Unit = { if (service != null) EnvStatus.openFrameworkManager(context) else dialog = true }
    val root = env?.first
    Group {
        Row(Modifier.padding(vertical = 14.dp)) {
            // Three states: null while probing, then ready or not obtained; only a true value is
            // highlighted.
            StatusCell("Root", if (root == null) "检测中" else if (root) "已就绪" else "未获取", root == true) { EnvStatus.openGhostLock(context) }
            StatusCell("框架", framework ?: if (env == null) "检测中" else "未安装", framework != null, onModule)
            StatusCell("模块", if (service != null) "已激活" else "未激活", service != null, onModule)
        }
    }
    // The reboot dialog needs a detected framework. With no framework, or while the probe is still
    // running, the second dialog shows instead.
    if (dialog && env?.second != null) AlertDialog(
        { dialog = false },
        confirmButton = {
            TextButton({
                rebootResult = "正在软重启…"
                // The callback replaces the pending text, which the dialog appends below its
                // message.
                EnvStatus.softReboot { ok -> rebootResult = if (ok) "软重启已执行" else "软重启失败：请确认已授予 Root 权限" }
            }, content = ComposableSingletons.softRebootText)
        },
        dismissButton = { TextButton({ dialog = false }, content = ComposableSingletons.softRebootCancelText) },
        title = ComposableSingletons.frameworkInactiveTitle,
        text = {
            Text("已安装 $framework，但本模块尚未生效。请在框架管理器中启用本模块并勾选系统框架，然后软重启。" + rebootResult?.let { "\n\n$it" }.orEmpty())
        }
    ) else if (dialog) AlertDialog(
        { dialog = false },
        confirmButton = { TextButton({ dialog = false }, content = ComposableSingletons.gotItText) },
        title = ComposableSingletons.noFrameworkTitle,
        text = ComposableSingletons.noFrameworkText
    )
}

@Composable
private fun RowScope.StatusCell(label: String, value: String, ok: Boolean, onClick: () -> Unit) = Column(
    Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally
) {
    // The value is the large line, highlighted only when ok; the label sits muted beneath it.
    Text(value, color = if (ok) AppBlue else AppMuted, fontWeight = FontWeight.Bold)
    Text(label, color = AppMuted, style = MaterialTheme.typography.labelSmall)
}

/** One gesture's settings as a MorseBinding, so one editor serves gestures and Morse. */
private fun AppSettings.binding(g: Gesture): MorseBinding = when (g) {
    // Gestures have no sequence, so it is empty here, and with() ignores it.
    Gesture.SINGLE -> MorseBinding("", singleAction, singleCustom, singleWakeScreen, singleVibrationEnabled)
    Gesture.DOUBLE -> MorseBinding("", doubleAction, doubleCustom, doubleWakeScreen, doubleVibrationEnabled)
    Gesture.LONG -> MorseBinding("", longAction, longCustom, longWakeScreen, longVibrationEnabled)
}

/**
 * Copies the four shared fields back into the gesture's own fields; other gestures' fields stay
 * unchanged.
 */
private fun AppSettings.with(g: Gesture, b: MorseBinding): AppSettings = when (g) {
    Gesture.SINGLE -> copy(singleAction = b.action, singleCustom = b.custom, singleWakeScreen = b.wakeScreen, singleVibrationEnabled = b.vibrationEnabled)
    Gesture.DOUBLE -> copy(doubleAction = b.action, doubleCustom = b.custom, doubleWakeScreen = b.wakeScreen, doubleVibrationEnabled = b.vibrationEnabled)
    Gesture.LONG -> copy(longAction = b.action, longCustom = b.custom, longWakeScreen = b.wakeScreen, longVibrationEnabled = b.vibrationEnabled)
}

/**
 * Builds an action list, optional info, the action's custom fields and two toggles. Each change
 * passes a copy of b to onChange, which maps it back through with() for gestures or by index for
 * Morse.
 */
private fun LazyListScope.bindingItems(b: MorseBinding, info: (@Composable LazyItemScope.() -> Unit)? = null, onChange: (MorseBinding) -> Unit) {
    item { OptionList(GLOBAL_TYPES, b.action, { it.title }) { onChange(b.copy(action = it)) } }
    info?.let { item(content = it) }
    // CustomFields draws nothing for action types without extra fields.
    item { CustomFields(b.action, b.custom) { onChange(b.copy(custom = it)) } }
    groupItem {
        SettingRow("亮屏后执行", "息屏时先点亮屏幕", b.wakeScreen) { onChange(b.copy(wakeScreen = !b.wakeScreen)) }
        SettingRow("触发时振动", null, b.vibrationEnabled) { onChange(b.copy(vibrationEnabled = !b.vibrationEnabled)) }
    }
}

@Composable
private fun GestureScreen(padding: PaddingValues, kind: GestureKind, settings: AppSettings, persist: Persist) = ScreenList(padding) {
    val g = kind.gesture
    // Only the three plain gestures have a binding; the other kinds get their rows from the when
    // below.
    if (g != null) {
        item(content = ComposableSingletons.chooseActionLabel)
        bindingItems(settings.binding(g), ComposableSingletons.vibrationInfo) { persist(settings.with(g, it)) }
    }
    when (kind) {
        GestureKind.MORSE -> {
            val list = settings.morseBindings
            // Works by index: null removes the entry, anything else replaces it. e.g. deleting
            // index 1 of three bindings leaves two, and the last one moves to index 1.
            val setAt = { i: Int, b: MorseBinding? ->
                persist(settings.copy(morseBindings = list.toMutableList().apply { if (b == null) removeAt(i) else set(i, b) }))
            }
            list.forEachIndexed { i, b ->
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Trimmed as typed, so leading and trailing spaces are never stored.
                        Field(b.sequence, { Text("序列 ${i + 1}（. 短按，- 长按）") }, Modifier.weight(1f)) { setAt(i, b.copy(sequence = it.trim())) }
                        TextButton({ setAt(i, null) }, content = ComposableSingletons.deleteText)
                    }
                }
                bindingItems(b) { setAt(i, it) }
            }
            // A new sequence starts empty with ActionType.NONE.
            item { AddButton("添加序列") { persist(settings.copy(morseBindings = list + MorseBinding("", ActionType.NONE))) } }
        }
        // true draws the volume-up block and false the volume-down block; both offer the same
        // options.
        GestureKind.COMBINATION -> listOf(true, false).forEach { up ->
            item {
                SectionLabel(if (up) "按住灵犀键 + 音量+" else "按住灵犀键 + 音量-")
                OptionList(SideKeyCombinationAction.entries, if (up) settings.volumeUpCombination else settings.volumeDownCombination, { it.title }) {
                    persist(if (up) settings.copy(volumeUpCombination = it) else settings.copy(volumeDownCombination = it))
                }
            }
        }
        GestureKind.CURSOR -> groupItem {
            SettingRow("启用光标控制", "输入时用音量键左右移动光标，长按连续移动", settings.cursorControlEnabled) {
                persist(settings.copy(cursorControlEnabled = !settings.cursorControlEnabled))
            }
            ValueSlider("长按触发延迟", settings.cursorLongPressMs, MIN_CURSOR_LONG_PRESS_MS..MAX_CURSOR_LONG_PRESS_MS, 50) {
                persist(settings.copy(cursorLongPressMs = it))
            }
            ValueSlider("连续移动间隔", settings.cursorRepeatIntervalMs, MIN_CURSOR_REPEAT_INTERVAL_MS..MAX_CURSOR_REPEAT_INTERVAL_MS, 8) {
                persist(settings.copy(cursorRepeatIntervalMs = it))
            }
        }
        else -> Unit
    }
}

/**
 * steps counts the stops between the ends, e.g. range 200..1000 with step 50 gives 800 / 50 - 1 =
 * 15 inner stops, 17 positions. The reported float is rounded to a whole ms and clamped to the
 * range.
 */
@Composable
private fun ValueSlider(title: String, value: Long, range: LongRange, step: Long, onChange: (Long) -> Unit) =
    Column(Modifier.padding(14.dp, 6.dp)) {
        Text("$title：$value ms")
        Slider(
            value.toFloat(), { onChange(it.roundToLong().coerceIn(range)) },
            valueRange = range.first.toFloat()..range.last.toFloat(), steps = ((range.last - range.first) / step - 1).toInt()
        )
    }

@Composable
private fun AdvancedScreen(padding: PaddingValues, settings: AppSettings, persist: Persist) {
    val context = LocalContext.current
    var message by remember { mutableStateOf<String?>(null) }
    // Writes the settings from the composition that created the callback. A cancelled picker gives
    // null and leaves the message unchanged.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) message = runCatching {
            // The !! turns a null stream into an exception, which runCatching reports as an export
            // failure.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(settings.toJson().toByteArray()) }
        }.fold({ "导出成功" }, { "导出失败：${it.message}" })
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) message = runCatching {
            // Read errors and parse errors both end in the failure message. Only a parsed
            // AppSettings is persisted, and it replaces all current settings.
            AppSettings.fromJson(context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        }.fold({ persist(it); "导入成功" }, { "导入失败：不是有效的配置文件（${it.message}）" })
    }
    ScreenList(padding) {
        item(content = ComposableSingletons.vibrationLabel)
        groupItem {
            SettingRow("按下时振动", "按下灵犀键即振动", settings.vibrationEnabled) {
                persist(settings.copy(vibrationEnabled = !settings.vibrationEnabled))
            }
        }
        item(content = ComposableSingletons.toastLabel)
        item { Field(settings.unknownMorseToast, ComposableSingletons.toastTextLabel) { persist(settings.copy(unknownMorseToast = it)) } }
        item(content = ComposableSingletons.toastInfo)
        item(content = ComposableSingletons.scopeCheckLabel)
        item(content = ComposableSingletons.scopeCheckItem)
        item(content = ComposableSingletons.backupLabel)
        item(content = ComposableSingletons.backupInfo)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Suggested file name for the created document.
                OutlinedButton({ exporter.launch("side-key-settings.json") }, Modifier.weight(1f), content = ComposableSingletons.exportContent)
                // Plain text is accepted too, so a backup saved under another type can still be
                // picked.
                OutlinedButton({ importer.launch(arrayOf("application/json", "text/plain")) }, Modifier.weight(1f), content = ComposableSingletons.importContent)
            }
        }
        // Shows the last export or import result until the screen leaves the composition.
        message?.let { item { Text(it, color = AppMuted) } }
    }
}

@Composable
internal fun ScopeCheckCard() {
    val context = LocalContext.current
    val service = AppStore.service.value
    val scopeState = remember { mutableStateOf<List<String>?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val requesting = remember { mutableStateOf(false) }
    var manual by remember { mutableStateOf(false) }
    // Null until the IO probe finishes; while null, every package counts as installed.
    val installed by produceState<Set<String>?>(null, context) { value = withContext(Dispatchers.IO, ScopeCheckProbe(context)) }
    // Re-reads the scope whenever the bound service changes, including when it becomes null.
    LaunchedEffect(service) { refreshScopeCheck(scopeState) }
    val scope = scopeState.value
    // Only installed scopes can be requested.
    val missing = scope?.let { ModuleScope.missing(it) }.orEmpty().filter { installed?.contains(it) != false }
    Group {
        ModuleScope.entries.forEach { entry ->
            val status = when {
                scope != null && ModuleScope.isChecked(scope, entry.packageName) -> "已勾选"
                installed?.contains(entry.packageName) == false -> "未安装"
                scope == null -> "未知"
                else -> "未勾选"
            }
            TextRow(entry.label + if (entry.required) "（必需）" else "", entry.description) {
                // The status text itself decides the color, so only the checked text is
                // highlighted.
                Text(status, color = if (status == "已勾选") AppBlue else AppMuted)
            }
        }
        // A request result message takes precedence over the inactive note.
        val note = message.value ?: "模块未激活，无法读取作用域。".takeIf { service == null }
        note?.let { Text(it, Modifier.padding(horizontal = 14.dp), AppMuted, style = MaterialTheme.typography.bodySmall) }
        Row(Modifier.padding(horizontal = 6.dp)) {
            TextButton({ refreshScopeCheck(scopeState) }, content = ComposableSingletons.recheckText)
            TextButton({ manual = true }, content = ComposableSingletons.howToTickText)
            // Shown only with a bound service and something to request, and disabled while a
            // request is pending.
            if (service != null && missing.isNotEmpty()) TextButton({
                requesting.value = true
                // If the call throws, the error is shown and the button enabled again. Otherwise
                // requesting stays true until it is changed through the states passed to
                // ScopeRequestListener.
                runCatching { service.requestScope(missing, ScopeRequestListener(message, requesting, scopeState)) }
                    .onFailure { message.value = "申请失败：${it.message}"; requesting.value = false }
            }, enabled = !requesting.value, content = ComposableSingletons.tickText)
        }
    }
    if (manual) AlertDialog(
        { manual = false },
        confirmButton = { TextButton({ manual = false }, content = ComposableSingletons.closeText) },
        title = ComposableSingletons.manualScopeTitle,
        text = ComposableSingletons.manualScopeText
    )
}

@Composable
private fun AboutScreen(padding: PaddingValues, context: Context) = ScreenList(padding, center = true) {
    item(content = ComposableSingletons.aboutHeader)
    item(content = ComposableSingletons.aboutCard)
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton({ openUrl(context, REPO_URL) }, Modifier.weight(1f), content = ComposableSingletons.repoButtonContent)
            OutlinedButton({ openUrl(context, ORIGIN_URL) }, Modifier.weight(1f), content = ComposableSingletons.originButtonContent)
        }
    }
    item(content = ComposableSingletons.licenseText)
}

@Composable
private fun FeedbackScreen(padding: PaddingValues, context: Context) = ScreenList(padding) {
    item {
        InfoCard("遇到问题请到项目地址提交 Issue，写明机型、系统版本、框架版本与复现步骤。")
        Spacer(Modifier.height(10.dp))
        // The issues path is appended to the repository address, shown as the summary and opened
        // on tap.
        Group { SettingRow("提交问题", "$REPO_URL/issues") { openUrl(context, "$REPO_URL/issues") } }
    }
}

@Composable
private fun CustomFields(action: ActionType, custom: CustomActionSettings, onChange: (CustomActionSettings) -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only these action types have extra fields. Edits copy into custom and leave other types'
        // fields alone, so switching the action keeps earlier input.
        when (action) {
            ActionType.COMMON_ACTION -> {
                // Menu open state is remembered per composition of this branch and starts closed.
                var open by remember { mutableStateOf(false) }
                Box {
                    OutlinedButton({ open = true }, Modifier.fillMaxWidth(), content = ComposableSingletons.presetButtonContent)
                    DropdownMenu(open, { open = false }) {
                        CommonAction.entries.forEach { c ->
                            DropdownMenuItem({ Text(c.title) }, { open = false; onChange(custom.copy(commonAction = c)) })
                        }
                    }
                }
                // Shows the chosen preset's title, or a placeholder while commonAction is null.
                Text("当前：" + (custom.commonAction?.title ?: "未选择"), Modifier.padding(start = 4.dp), AppMuted)
            }
            ActionType.SHORTCUT -> Field(custom.shortcutId, ComposableSingletons.shortcutIdLabel) { onChange(custom.copy(shortcutId = it)) }
            ActionType.OPEN_APP -> {
                Field(custom.packageName, ComposableSingletons.packageNameLabel) { onChange(custom.copy(packageName = it)) }
                Field(custom.activityName, ComposableSingletons.activityNameLabel) { onChange(custom.copy(activityName = it)) }
                Field(custom.intentAction, ComposableSingletons.intentActionLabel) { onChange(custom.copy(intentAction = it)) }
            }
            ActionType.URL_SCHEME -> Field(custom.urlScheme, ComposableSingletons.urlSchemeLabel) { onChange(custom.copy(urlScheme = it)) }
            ActionType.SHELL_COMMAND -> Field(custom.shellCommand, ComposableSingletons.shellCommandLabel) { onChange(custom.copy(shellCommand = it)) }
            else -> Unit
        }
    }

@Composable
private fun ProfilesScreen(padding: PaddingValues, settings: AppSettings, persist: Persist, navigate: (Route) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    val profiles = settings.appProfiles
    // Every change rewrites the whole profile list in one persist.
    val update = { list: List<AppProfile> -> persist(settings.copy(appProfiles = list)) }
    ScreenList(padding) {
        item(content = ComposableSingletons.profilesInfo)
        item { Button({ picking = true }, Modifier.fillMaxWidth(), content = ComposableSingletons.addAppContent) }
        if (profiles.isEmpty()) item(content = ComposableSingletons.noProfilesInfo)
        items(profiles) { p ->
            Group {
                TextRow(p.label, p.packageName) {
                    // Replaces each profile equal to p with a copy carrying the new enabled flag.
                    Switch(p.enabled, { on -> update(profiles.map { if (it == p) it.copy(enabled = on) else it }) })
                }
                Row(Modifier.padding(horizontal = 6.dp)) {
                    TextButton({ navigate(Route.AppProfileEdit(p.packageName)) }, content = ComposableSingletons.editText)
                    // List minus an element removes its first equal occurrence.
                    TextButton({ update(profiles - p) }, content = ComposableSingletons.deleteText)
                }
            }
        }
    }
    // Packages that already have a profile are left out so each package has one profile. Picking
    // appends a profile and closes the dialog.
    if (picking) AppPickerDialog(profiles.map { it.packageName }, { pkg, label ->
        update(profiles + AppProfile(pkg, label))
        picking = false
    }) { picking = false }
}

@Composable
private fun ProfileEditScreen(padding: PaddingValues, profile: AppProfile, settings: AppSettings, persist: Persist) {
    // Only the profile whose package equals ModuleScope.CAMERA offers every action type, including
    // CAMERA_SHUTTER.
    val types = if (profile.packageName == ModuleScope.CAMERA) ActionType.entries else GLOBAL_TYPES
    // Changes one gesture's action and custom fields, then swaps the edited profile into the list
    // by equality.
    val update = { g: Gesture, action: ActionType?, custom: CustomActionSettings ->
        val p = when (g) {
            Gesture.SINGLE -> profile.copy(singleAction = action, singleCustom = custom)
            Gesture.DOUBLE -> profile.copy(doubleAction = action, doubleCustom = custom)
            Gesture.LONG -> profile.copy(longAction = action, longCustom = custom)
        }
        persist(settings.copy(appProfiles = settings.appProfiles.map { if (it == profile) p else it }))
    }
    ScreenList(padding) {
        item(content = ComposableSingletons.profileEditInfo)
        Gesture.entries.forEach { g ->
            val action = profile.actionFor(g)
            val custom = profile.customFor(g)
            item {
                SectionLabel(g.title)
                // The header row stores a null action and keeps custom. It shows its own check
                // only while the action is null, when OptionList checks no option.
                OptionList(types, action, { it.title }, ComposableSingletons.profileCheckIcon, header = {
                    Row(Modifier.clickable { update(g, null, custom) }.padding(14.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        ComposableSingletons.tuneIcon()
                        Spacer(Modifier.width(10.dp))
                        Box(Modifier.weight(1f)) { ComposableSingletons.followGlobalText() }
                        if (action == null) ComposableSingletons.followGlobalCheckIcon()
                    }
                }) { update(g, it, custom) }
            }
            // Custom fields show only for a set action; with null the stored custom is kept but
            // hidden.
            if (action != null) item { CustomFields(action, custom) { update(g, action, it) } }
        }
    }
}

@Composable
private fun AppPickerDialog(exclude: List<String>, onPick: (String, String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    // Launcher activities only, one entry per package with the first label kept, sorted by label.
    // Empty until the IO query finishes.
    val apps by produceState(emptyList<Pair<String, String>>(), context) {
        value = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
                .distinctBy { it.first }.sortedBy { it.second }
        }
    }
    val q = query.trim()
    // Case-insensitive match on label or package name, leaving out excluded packages.
    val shown = apps.filter { (pkg, label) -> pkg !in exclude && (label.contains(q, true) || pkg.contains(q, true)) }
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton(onDismiss, content = ComposableSingletons.pickerCancelText) },
        title = ComposableSingletons.pickAppTitle,
        text = {
            Column {
                Field(query, ComposableSingletons.searchLabel) { query = it }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Packages serve as keys, which stay unique after distinctBy.
                    items(shown, key = { it.first }) { (pkg, label) -> TextRow(label, pkg, Modifier.clickable { onPick(pkg, label) }) }
                }
            }
        }
    )
}
