// Stand-in for the shortcuts app's runner (com.coloros.shortcuts), which ShortcutsHook calls by
// name: the called members only; it keeps what it was asked to run.
package com.coloros.shortcuts

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class ShortcutRunner(context: Context) {
    fun runShortcut(id: String) { runs += "shortcut $id" }

    fun runCommonAction(action: String) { runs += "common action $action" }

    companion object {
        /** Every run request, e.g. "shortcut 42". */
        val runs = mutableListOf<String>()
    }
}
