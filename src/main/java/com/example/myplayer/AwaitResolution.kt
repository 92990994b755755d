/*
 * Suspends until the resolution text is non-empty, polling every 100 ms.
 */
package com.example.myplayer

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun awaitResolution(resolutionNow: State<String>) {
    while (resolutionNow.value.isEmpty()) delay(100)
}
