/*
 * Holds the app's fixed composable lambdas (labels, icons, info cards and the manual scope dialog
 * body) as vals on one internal object, so each is built once and passed by reference into slot
 * parameters. The receiver type of each val decides where it fits: plain lambdas go to title,
 * icon, label and text slots, RowScope lambdas to button content, LazyItemScope lambdas to item
 * blocks of a lazy list, and the ColumnScope one to Card content. None of them keeps state. The
 * one driven by data is manualScopeText, which reads the ModuleScope entries each time it
 * composes.
 */
package com.evroro.custom

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evroro.custom.data.ModuleScope

/**
 * Shared, state-free composable lambdas used by the screens in MainActivity.
 */
internal object ComposableSingletons {
    /**
     * Root content; all it does is call CustomSideButtonApp, so everything on screen comes from
     * that composable.
     */
    internal val appContent: @Composable (() -> Unit) = {
        CustomSideButtonApp()
    }

    /**
     * Icon and label are separate vals because navigation items take them as separate slots; the
     * icon's content description repeats the label text.
     */
    internal val homeIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Home, "首页")
    }

    internal val homeLabel: @Composable (() -> Unit) = {
        Text("首页")
    }

    internal val aboutIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Info, "关于")
    }

    internal val aboutLabel: @Composable (() -> Unit) = {
        Text("关于")
    }

    /**
     * LazyItemScope receivers let these be passed straight as the content of item blocks in a
     * LazyColumn; the block adds nothing around the composable it calls.
     */
    internal val envStatusItem: @Composable (LazyItemScope.() -> Unit) = {
        EnvStatusRow()
    }

    internal val featuresLabel: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("功能")
    }

    internal val otherSettingsLabel: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("其他设置")
    }

    internal val frameworkInactiveTitle: @Composable (() -> Unit) = {
        Text("框架未生效")
    }

    /**
     * RowScope receivers match the content slot of Material buttons, which lay their content out
     * in a Row.
     */
    internal val softRebootText: @Composable (RowScope.() -> Unit) = {
        Text("软重启")
    }

    internal val softRebootCancelText: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    internal val noFrameworkTitle: @Composable (() -> Unit) = {
        Text("未安装框架")
    }

    /**
     * The two sentences are joined with + and split by a blank line through the double newline;
     * the body text is plain Text, so a long message wraps inside the dialog.
     */
    internal val noFrameworkText: @Composable (() -> Unit) = {
        Text(
            "未检测到 Vector / LSPosed 框架。\n\n" +
                "本模块依赖 Xposed 框架把按键拦截注入系统框架，请先安装框架并在其中启用「灵犀按键自定义」。"
        )
    }

    internal val gotItText: @Composable (RowScope.() -> Unit) = {
        Text("知道了")
    }

    internal val chooseActionLabel: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("选择要执行的功能")
    }

    /**
     * The info text describes a single vibration switch that covers all three gestures.
     */
    internal val vibrationInfo: @Composable (LazyItemScope.() -> Unit) = {
        InfoCard("振动在「振动与提示 → 按下时振动」里统一开关：打开后按下灵犀键即振动，单击一下、双击两下、长按持续振动。")
    }

    internal val vibrationLabel: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("振动设置")
    }

    internal val toastLabel: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("Toast 提示")
    }

    internal val toastTextLabel: @Composable (() -> Unit) = {
        Text("提示内容")
    }

    internal val toastInfo: @Composable (LazyItemScope.() -> Unit) = {
        InfoCard("Toast 提示会在系统框架进程中显示，具体样式由当前 ROM 决定。")
    }

    internal val scopeCheckLabel: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("作用域检查")
    }

    internal val scopeCheckItem: @Composable (LazyItemScope.() -> Unit) = {
        ScopeCheckCard()
    }

    internal val backupLabel: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("配置备份")
    }

    /**
     * The info text says key codes and device paths are no longer config items, so they are absent
     * from the exported JSON.
     */
    internal val backupInfo: @Composable (LazyItemScope.() -> Unit) = {
        InfoCard("配置以 JSON 文件导出 / 导入，包含手势动作、按应用配置与全部参数，可用于备份或迁移。按键码与设备路径已写死在程序内，不再作为配置项。")
    }

    /**
     * The Spacer keeps a 6 dp gap between icon and text; the icon has a null content description
     * because the Text next to it already names the action for accessibility.
     */
    internal val exportContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Upload, null)
        Spacer(Modifier.width(6.dp))
        Text("导出配置")
    }

    internal val importContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Download, null)
        Spacer(Modifier.width(6.dp))
        Text("导入配置")
    }

    internal val recheckText: @Composable (RowScope.() -> Unit) = {
        Text("重新检查")
    }

    internal val howToTickText: @Composable (RowScope.() -> Unit) = {
        Text("如何手动勾选")
    }

    internal val tickText: @Composable (RowScope.() -> Unit) = {
        Text("去勾选")
    }

    internal val closeText: @Composable (RowScope.() -> Unit) = {
        Text("关闭")
    }

    internal val manualScopeTitle: @Composable (() -> Unit) = {
        Text("手动勾选作用域")
    }

    /**
     * Dialog body with an intro line, one row per module scope and a closing note, spaced 8 dp
     * apart by spacedBy.
     */
    internal val manualScopeText: @Composable (() -> Unit) = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("打开框架管理器（Vector / LSPosed），进入「模块」→「灵犀按键自定义」，勾选以下作用域：")

            // Rows follow the declaration order of ModuleScope, and adding an enum constant adds a
            // row here with no other change.
            ModuleScope.entries.forEach { scope ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Badge text and color both depend on required: a scope with required = true
                    // shows "必需" in the fixed Color value, and one with required = false shows
                    // "可选" in AppMuted. The background goes on before the padding, so the rounded
                    // fill covers the padded area.
                    Text(
                        text = if (scope.required) "必需" else "可选",
                        modifier = Modifier
                            .background(AppBlueSoft, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = if (scope.required) Color(0xFFD9534F) else AppMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Label and package name are stacked so the package name sits in smaller muted
                    // text under the readable label.
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(scope.label, style = MaterialTheme.typography.bodyMedium)
                        Text(scope.packageName, color = AppMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // The closing note tells the user that ticked scopes need a soft reboot before they
            // take effect.
            Text("勾选后需重启系统框架（软重启）才会生效。", color = AppMuted, style = MaterialTheme.typography.bodySmall)
        }
    }

    /**
     * Emits several children in one lazy item: a top gap, a 76 dp badge with a 38 dp icon, then
     * the title, tagline, identifier and version lines, each offset by top padding.
     */
    internal val aboutHeader: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(34.dp))
        IconBadge(Icons.Default.Tune, 76.dp, 38.dp)
        Spacer(Modifier.height(16.dp))
        Text("灵犀按键自定义", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("让你的灵犀键，做更多的事", modifier = Modifier.padding(top = 6.dp), color = AppMuted)
        Text("io.github.exampleuser.evroro", modifier = Modifier.padding(top = 8.dp), color = AppMuted, style = MaterialTheme.typography.bodySmall)
        Text("版本 1.1.0", color = AppMuted, style = MaterialTheme.typography.bodySmall)
    }

    /**
     * ColumnScope receiver matches Card's content slot; the inner Column adds 14 dp padding and
     * fills the card width.
     */
    internal val aboutCardContent: @Composable (ColumnScope.() -> Unit) = {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Text("开源地址", color = AppMuted, style = MaterialTheme.typography.labelMedium)
            Text("github.com/exampleuser/LingXiSideKey", modifier = Modifier.padding(top = 4.dp))
            // The divider's vertical padding of 10 dp puts space above and below it and separates
            // the two labeled blocks.
            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Color(0xFFEAF0F7))

            Text("原项目", color = AppMuted, style = MaterialTheme.typography.labelMedium)
            Text("OppoCustomSideButtonFunctions", modifier = Modifier.padding(top = 4.dp))
            Text("原作者：ExampleAuthor", modifier = Modifier.padding(top = 2.dp), color = AppMuted, style = MaterialTheme.typography.bodySmall)
            Text(
                "基于原项目做的修改：适配 OPPO K15 Pro+（重写按键拦截，单击 / 双击 / 长按自定义，游戏模式放行原厂）；" +
                    "新增打开任意应用、灯效开关、游戏助手、风扇开关（走原厂通道，切换有流体云胶囊）；" +
                    "按应用单独配置；按下即振动；全新界面皮肤；作用域检查与一键申请；" +
                    "配置 JSON 导入 / 导出；首页 Root / 框架激活状态显示与一键修复。" +
                    "在此感谢原作者的出色工作。",
                modifier = Modifier.padding(top = 8.dp),
                color = AppMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * Passes aboutCardContent as the card content instead of an inline lambda; the Spacer adds a
     * 22 dp gap above the card inside the same item.
     */
    internal val aboutCard: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(22.dp))
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, AppBorder),
            content = aboutCardContent,
        )
    }

    internal val repoButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.OpenInNew, null)
        Spacer(Modifier.width(6.dp))
        Text("开源地址")
    }

    internal val originButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Code, null)
        Spacer(Modifier.width(6.dp))
        Text("原项目仓库")
    }

    /**
     * fillMaxWidth is needed for TextAlign.Center to center the line; without it the Text wraps
     * its content and the alignment has no visible effect.
     */
    internal val licenseText: @Composable (LazyItemScope.() -> Unit) = {
        Text("GNU Lesser General Public License v3.0", modifier = Modifier.fillMaxWidth(), color = AppMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }

    /**
     * Tinted with AppText, where the other icons use the default content color.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.ArrowBack, "返回", tint = AppText)
    }

    /**
     * Same icon and tint as followGlobalCheckIcon and profileCheckIcon; each is a separate val, so
     * changing one leaves the others as they are.
     */
    internal val checkIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.CheckCircle, "已选择", tint = AppBlue)
    }

    /**
     * Modifier.weight is only available in RowScope, which is why this lambda needs that receiver;
     * the weighted text takes the free width and pushes the expand icon to the far end.
     */
    internal val presetButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("载入预设", modifier = Modifier.weight(1f))
        Icon(Icons.Default.ExpandMore, "选择预设")
    }

    internal val shortcutIdLabel: @Composable (() -> Unit) = {
        Text("快捷指令 ID")
    }

    internal val packageNameLabel: @Composable (() -> Unit) = {
        Text("包名")
    }

    /**
     * Labels for text fields; the wording tells the user which inputs may be left empty.
     */
    internal val activityNameLabel: @Composable (() -> Unit) = {
        Text("Activity 类名（可选，留空使用默认 Activity）")
    }

    internal val intentActionLabel: @Composable (() -> Unit) = {
        Text("Intent Action（可选）")
    }

    internal val urlSchemeLabel: @Composable (() -> Unit) = {
        Text("Url Scheme")
    }

    internal val shellCommandLabel: @Composable (() -> Unit) = {
        Text("Shell 指令")
    }

    /**
     * The text states the lookup order: per-app settings for the foreground app first, then the
     * global settings for any gesture that is not configured.
     */
    internal val profilesInfo: @Composable (LazyItemScope.() -> Unit) = {
        InfoCard("为指定应用单独设置单击 / 双击 / 长按。当该应用在前台时优先执行这里的设置；未配置的手势回落到全局设置。")
    }

    internal val addAppContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(8.dp))
        Text("添加应用")
    }

    /**
     * Shown in place of the list when no app profile exists.
     */
    internal val noProfilesInfo: @Composable (LazyItemScope.() -> Unit) = {
        InfoCard("尚未添加任何应用配置。")
    }

    internal val editText: @Composable (RowScope.() -> Unit) = {
        Text("编辑")
    }

    internal val deleteText: @Composable (RowScope.() -> Unit) = {
        Text("删除")
    }

    /**
     * The text separates two choices that are easy to mix up: "do nothing" blocks the gesture,
     * while "follow global" hands it to the global config.
     */
    internal val profileEditInfo: @Composable (LazyItemScope.() -> Unit) = {
        InfoCard("仅在该应用位于前台时生效。选择“不执行操作”会屏蔽此手势，选择“跟随全局”则使用全局配置。")
    }

    internal val followGlobalText: @Composable (() -> Unit) = {
        Text("跟随全局")
    }

    internal val tuneIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Tune, null)
    }

    internal val followGlobalCheckIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.CheckCircle, "已选择", tint = AppBlue)
    }

    internal val profileCheckIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.CheckCircle, "已选择", tint = AppBlue)
    }

    /**
     * Same text as softRebootCancelText but a separate instance, so the picker's cancel label can
     * be changed on its own.
     */
    internal val pickerCancelText: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    internal val pickAppTitle: @Composable (() -> Unit) = {
        Text("选择应用")
    }

    /**
     * Label for the search field in the app picker.
     */
    internal val searchLabel: @Composable (() -> Unit) = {
        Text("搜索")
    }
}
