/*
 * Suspending function object that pairs EnvStatus.isRootActive() with
 * EnvStatus.frameworkPackage(context), whose second value may be null.
 */
package com.evroro.custom

import android.content.Context
import com.evroro.custom.data.EnvStatus
import kotlinx.coroutines.CoroutineScope

internal class EnvStatusProbe(
    private val context: Context
) : suspend (CoroutineScope) -> Pair<Boolean, String?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean, String?> =
        EnvStatus.isRootActive() to EnvStatus.frameworkPackage(context)
}
