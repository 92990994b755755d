/*
 * Shows the change-playlist tile with the current playlist's name, or a null value when there is
 * no playlist, and forwards each click to the caller's onChangePlaylist.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsScreenPlaylistItem(val playlist: PlaylistInfo?, val onChangePlaylist: () -> Unit) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Keying remember on onChangePlaylist rebuilds the wrapper lambda only when the caller
        // passes a different callback.
        SettingTile(
            title   = "Change Playlist",
            icon    = AppIcons.SwapHoriz,
            value   = playlist?.name,
            onClick = remember(onChangePlaylist) { { onChangePlaylist() } }
        )
    }
}
