/*
 * Robolectric UI tests for the advanced settings screen: exporting and importing the settings
 * file, and the framework scope request. Each test drives the rendered app by tapping labels. It
 * checks both the text on screen and the persisted settings through saved().
 */
package com.evroro.custom

import androidx.compose.ui.test.*
import com.evroro.custom.model.AppSettings
import com.evroro.custom.stubs.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdvancedTest {
    /**
     * The exported file must equal the defaults plus the two edits, which shows that each edit was
     * saved before the export.
     */
    @Test fun vibrationToastExportAndImport() = renderApp {
        tap("高级设置")
        tap("按下时振动")
        assertTrue(has(isToggleable() and isOn()))
        type("提示内容", "无此序列")
        val file = File.createTempFile("settings", ".json").apply { deleteOnExit() }
        val edited = AppSettings(vibrationEnabled = true, unknownMorseToast = "无此序列")
        tap("导出配置")
        pick(file.path)
        assertTrue(sees("导出成功"))
        assertEquals(edited, AppSettings.fromJson(file.readText()))
        // Turning vibration off after the export lets the import prove that it restored the file's
        // value.
        tap("按下时振动")
        assertFalse(saved().vibrationEnabled)
        tap("导入配置")
        pick(file.path)
        assertTrue(sees("导入成功"))
        assertTrue(has(isToggleable() and isOn()) && saved().vibrationEnabled)
        // With broken JSON, the import must fail and leave the saved settings as the last import
        // left them.
        file.writeText("{\"oops\":")
        tap("导入配置")
        pick(file.path)
        assertTrue(sees("导入失败：不是有效的配置文件"))
        assertEquals(edited, saved())
    }

    /**
     * The framework stub first denies the scope request, then approves it once approveScope is
     * flipped.
     */
    @Test fun scopeCheckRequestAndManualDialog() = renderApp("lsposed") {
        val framework = XposedFramework(approveScope = false).apply { bindService() }
        settle()
        assertTrue(sees("已激活"))
        tap("高级设置")
        tap("如何手动勾选")
        assertTrue(sees("手动勾选作用域"))
        tap("关闭")
        assertFalse(sees("手动勾选作用域"))
        tap("去勾选")
        assertTrue(sees("申请失败：user denied") && sees("未勾选"))
        framework.approveScope = true
        tap("去勾选")
        assertTrue(sees("已申请：android") && sees("已勾选") && !sees("未勾选"))
    }
}
