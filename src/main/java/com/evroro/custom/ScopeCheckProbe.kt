/*
 * Checks which packages in ModuleScope.allPackages are present on the device and returns them as a
 * set.
 */
package com.evroro.custom

import android.content.Context
import com.evroro.custom.data.ModuleScope
import kotlinx.coroutines.CoroutineScope

internal class ScopeCheckProbe(
    private val context: Context
) : suspend (CoroutineScope) -> Set<String> {

    // Keeps only the scope packages that are installed on this device.
    override suspend fun invoke(scope: CoroutineScope): Set<String> {
        val packageManager = context.packageManager
        return ModuleScope.allPackages
            .filter { packageName ->
                runCatching {
                    // getPackageInfo throws for a package that is not installed, and runCatching
                    // turns that into a failure, so the package is dropped instead of the whole
                    // probe failing.
                    packageManager.getPackageInfo(packageName, 0)
                }.isSuccess
            }
            .toSet()
    }
}
