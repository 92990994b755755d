/*
 * Draws a Subtitle Settings tile. Its click only sets the shared dialog key to "subs", and
 * whatever observes that state decides which dialog to show.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SubtitleSettingsItem(
    private val dialog: MutableState<String?>
) {
    @Composable operator fun invoke(item: LazyGridItemScope) {
        SettingTile(
            title = "Subtitle Settings",
            icon = Icons.Filled.Subtitles,
            onClick = { dialog.value = "subs" }
        )
    }
}
