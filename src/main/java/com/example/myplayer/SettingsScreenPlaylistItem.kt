package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class SettingsScreenPlaylistItem(val playlist: PlaylistInfo?, val onChangePlaylist: () -> Unit) {
    @Composable
    fun invoke(item: LazyGridItemScope) {
        // The value is null when there is no playlist. The click lambda is rebuilt whenever
        // onChangePlaylist changes.
        SettingTile(
            title   = "Change Playlist",
            icon    = AppIcons.swapHoriz,
            value   = playlist?.name,
            onClick = remember(onChangePlaylist) { { onChangePlaylist() } }
        )
    }
}
