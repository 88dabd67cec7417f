/*
 * UI test for per-app profiles. Two launcher apps are registered with the shadow package manager.
 * A profile is then added through the search box, edited and deleted, with saved() checked after
 * each step.
 */
package com.evroro.custom

import android.content.Intent
import android.content.pm.*
import com.evroro.custom.model.ActionType
import com.evroro.custom.stubs.renderApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @Test fun addEditDelete() = renderApp {
        // Each fake launcher entry needs a label and a package name; the picker lists entries by
        // label.
        mapOf("com.tencent.mm" to "微信", "com.eg.android.AlipayGphone" to "支付宝").forEach { (pkg, label) ->
            shadowOf(activity.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { nonLocalizedLabel = label; activityInfo = ActivityInfo().apply { packageName = pkg } })
        }
        tap("按应用配置")
        tap("添加应用")
        assertTrue(sees("微信") && sees("支付宝"))
        // Search filters by label substring, so only the matching app remains.
        type("搜索", "支付")
        assertTrue(sees("支付宝") && !sees("微信"))
        tap("支付宝")
        // Picking an app closes the picker and shows the new profile with its package name.
        assertTrue(sees("com.eg.android.AlipayGphone") && !sees("选择应用"))
        assertEquals("支付宝", saved().appProfiles.single().label)
        tap("编辑")
        tap("手电筒开关")
        assertTrue(checked("手电筒开关"))
        assertEquals(ActionType.FLASHLIGHT, saved().appProfiles.single().singleAction)
        tap("跟随全局")
        assertFalse(checked("手电筒开关"))
        // Following the global setting stores null for the profile's action, not NONE.
        assertNull(saved().appProfiles.single().singleAction)
        back()
        tap("删除")
        // Deleting the only profile shows the empty-state text and empties the saved list.
        assertTrue(sees("尚未添加任何应用配置。") && !sees("支付宝"))
        assertTrue(saved().appProfiles.isEmpty())
    }
}
