/*
 * UI tests for the home screen's status dialogs and work mode choice, and for the bottom bar, the
 * about links and the feedback screen. Links are checked through the next activity that
 * Robolectric recorded as started, which must be a VIEW intent for the given URL.
 */
package com.evroro.custom

import android.content.Intent
import androidx.compose.ui.test.*
import com.evroro.custom.model.OperationMode
import com.evroro.custom.stubs.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * With a framework installed but the module inactive, soft reboot must fail and show the
     * root-permission error.
     */
    @Test fun inactiveModuleDialogSoftReboots() = renderApp("lsposed") {
        assertTrue(sees("LSPosed") && sees("未激活"))
        tap("未激活")
        assertTrue(sees("框架未生效") && sees("已安装 LSPosed"))
        tap("软重启")
        assertTrue(sees("软重启失败：请确认已授予 Root 权限"))
        tap("取消")
        assertFalse(sees("框架未生效"))
    }

    /**
     * With no framework at all, the dialog names the supported frameworks, and picking Morse must
     * be selected on screen and saved.
     */
    @Test fun noFrameworkDialogAndOperationMode() = renderApp {
        assertTrue(sees("未安装") && sees("未激活"))
        tap("未激活")
        assertTrue(sees("未检测到 Vector / LSPosed 框架"))
        tap("知道了")
        assertFalse(sees("未安装框架"))
        tap("摩斯电码")
        assertTrue(has(hasText("摩斯电码") and isSelected()))
        assertEquals(OperationMode.MORSE, saved().operationMode)
    }

    private fun AppScreen.opened(url: String) =
        assertEquals(Intent.ACTION_VIEW to url, shadowOf(activity).nextStartedActivity.run { action to dataString })

    @Test fun bottomBarLinksFeedbackAndBack() = renderApp {
        tap("关于")
        assertTrue(sees("让你的灵犀键，做更多的事") && !sees("工作模式"))
        tap("开源地址")
        opened("https://github.com/exampleuser/LingXiSideKey")
        tap("原项目仓库")
        opened("https://github.com/ExampleAuthor/OppoCustomSideButtonFunctions")
        tap("首页")
        tap("问题反馈")
        tap("提交问题")
        opened("https://github.com/exampleuser/LingXiSideKey/issues")
        // The first back gesture is cancelled, so the feedback screen stays; the second completes
        // and returns to the home screen.
        back(0.2f, 0.6f, cancel = true)
        assertTrue(sees("提交问题") && !sees("工作模式"))
        back(0.3f, 0.9f)
        assertTrue(sees("工作模式") && !sees("提交问题"))
    }
}
