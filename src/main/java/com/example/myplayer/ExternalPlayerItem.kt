/*
 * Draws a tile that flips the external-player preference on each click. It also increments the
 * shared tick so that composables reading it recompose.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class ExternalPlayerItem(
    private val external: Boolean,
    private val prefs: AppPrefs,
    private val tick: MutableIntState
) {
    @Composable operator fun invoke(item: LazyGridItemScope) {
        // The subtitle reads the constructor's external flag, not prefs. It reflects a toggle only
        // once this item is built again with the new value.
        SettingTile(
            title = "External Player",
            icon = Icons.Filled.PlayCircle,
            subtitle = if (external) "VLC / MX Player…" else "Built-in player",
            onClick = {
                prefs.externalPlayer = !prefs.externalPlayer
                tick.value++
            }
        )
    }
}
