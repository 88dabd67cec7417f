/*
 * Reacts to the result of an Xposed scope request by writing a user-facing message and clearing
 * the requesting flag; only an approval also refreshes the scope check.
 */
package com.evroro.custom

import androidx.compose.runtime.MutableState
import io.github.libxposed.service.XposedService

class ScopeRequestListener(
    private val messageState: MutableState<String?>,
    private val requestingState: MutableState<Boolean>,
    private val scopeState: MutableState<List<String>?>
) : XposedService.OnScopeEventListener {

    override fun onScopeRequestApproved(approved: List<String>) {
        messageState.value = "已申请：" + approved.joinToString("、")
        requestingState.value = false
        // A failed request does not reach this call, so the stored scope list keeps its previous
        // value.
        refreshScopeCheck(scopeState)
    }

    override fun onScopeRequestFailed(reason: String) {
        messageState.value = "申请失败：$reason。若管理器里显示已勾选，请软重启系统框架后点「重新检查」"
        requestingState.value = false
    }
}
