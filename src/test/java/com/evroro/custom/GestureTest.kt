/*
 * UI tests for the gesture, Morse sequence, side-key combination and cursor control screens. Each
 * step taps or types on a label and checks that the change reached the saved settings at once,
 * with no separate save step.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.evroro.custom

import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import com.evroro.custom.model.*
import com.evroro.custom.stubs.renderApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureTest {
    @Test fun singleActionFieldAndPreset() = renderApp("lsposed", moduleActive = true) {
        tap("单击")
        // The single-tap action starts at NONE; picking another option clears that check, since
        // the options are exclusive.
        assertTrue(checked("不执行操作"))
        tap("打开 Url Scheme")
        assertTrue(checked("打开 Url Scheme") && !checked("不执行操作"))
        assertEquals(ActionType.URL_SCHEME, saved().singleAction)
        // Typing writes singleCustom.urlScheme immediately.
        type("Url Scheme", "weixin://")
        assertEquals("weixin://", saved().singleCustom.urlScheme)
        tap("常用功能")
        // Loading a preset fills commonAction and shows it as the current choice.
        tap("载入预设")
        tap("微信扫一扫")
        assertTrue(sees("当前：微信扫一扫"))
        assertEquals(CommonAction.WECHAT_SCAN, saved().singleCustom.commonAction)
    }

    @Test fun morseCombinationAndCursor() = renderApp {
        tap("摩斯电码序列")
        tap("添加序列")
        // The field label numbers bindings from 1.
        type("序列 1（. 短按，- 长按）", ".-")
        assertEquals(".-", saved().morseBindings.single().sequence)
        tap("删除")
        assertFalse(sees("序列 1"))
        assertTrue(saved().morseBindings.isEmpty())
        back()
        tap("侧键组合")
        tap("媒体切换下一首")
        assertTrue(checked("媒体切换下一首"))
        assertEquals(SideKeyCombinationAction.MEDIA_NEXT, saved().volumeUpCombination)
        back()
        tap("光标控制")
        tap("启用光标控制")
        // The first slider on the screen must be the long-press delay, since its value of 400 is
        // what must appear in the label and in the saved settings.
        ui.onAllNodes(SemanticsMatcher.keyIsDefined(SetProgress)).onFirst().performSemanticsAction(SetProgress) { it(400f) }
        settle()
        assertTrue(sees("长按触发延迟：400 ms"))
        assertEquals(true to 400L, saved().run { cursorControlEnabled to cursorLongPressMs })
    }
}
