/*
 * Draws a Clear Cache settings tile. A click launches a coroutine in the given scope that clears
 * the playlist cache. The outcome is then published as a title/message pair in the shared message
 * state.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearCacheItem(
    private val scope: CoroutineScope,
    private val message: MutableState<Pair<String, String>?>
) {
    @Composable operator fun invoke(item: LazyGridItemScope) {
        SettingTile(
            title = "Clear Cache",
            icon = Icons.Filled.Delete,
            onClick = {
                scope.launch {
                    // Cancellation is rethrown instead of being shown as an error.
                    val title = tr("Clear Cache")
                    // The try expression yields the text. Normal return from clearCache gives the
                    // success line, and any other Exception gives the free-space hint.
                    val msg = try {
                        PlaylistLoader.clearCache()
                        tr("Cache cleared.")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        tr("Unable to clear the cache. Check the free space.")
                    }
                    // Written only after the work ends, so the message appears once with its final
                    // text. A cancelled job never writes it.
                    message.value = title to msg
                }
            }
        )
    }
}
