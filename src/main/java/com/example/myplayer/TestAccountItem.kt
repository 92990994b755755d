/*
 * Draws a tile that checks the current playlist's account. The click first writes a placeholder
 * message to shared state, then a coroutine replaces it with the diagnosis text or a fallback.
 * Both writes use the same title, so one dialog moves from the pending text to the outcome.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- UI items (LazyGrid tiles) ------------------------------------------------------------------
internal class TestAccountItem(
    private val scope: CoroutineScope,
    private val playlist: PlaylistInfo?,
    private val message: MutableState<Pair<String, String>?>
) {
    @Composable operator fun invoke(item: LazyGridItemScope) {
        SettingTile(
            title = "Test Account",
            icon = Icons.Filled.Info,
            onClick = {
                message.value = tr("Test Account") to tr("Checking…")
                scope.launch {
                    // Failures show a message instead of leaving the dialog on "Checking…".
                    val text = try {
                        // A null playlist skips diagnose, and the elvis operator supplies the
                        // no-account text instead.
                        playlist?.let { PlaylistLoader.diagnose(it) }
                            ?: tr("No account information for this playlist.")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other Exception collapses to one generic text, and the exception's
                        // details are not shown.
                        tr("Unable to check the account.")
                    }
                    message.value = tr("Test Account") to text
                }
            }
        )
    }
}
