// Stand-in for libxposed's service library (io.github.libxposed.service): what the module's app
// sees of the framework once bound. Only the members this project calls.
package io.github.libxposed.service

import android.content.SharedPreferences

interface XposedService {
    val frameworkName: String

    /** The packages the user ticked for this module. */
    val scope: List<String>

    fun requestScope(packages: List<String>, listener: OnScopeEventListener)

    /** Preferences that the module reads in the hooked processes. */
    fun getRemotePreferences(group: String): SharedPreferences

    interface OnScopeEventListener {
        fun onScopeRequestApproved(approved: List<String>) {}

        fun onScopeRequestFailed(reason: String) {}
    }
}
