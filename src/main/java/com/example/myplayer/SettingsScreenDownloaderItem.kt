/*
 * Shows the downloader entry as a settings tile with a fixed value text, and on click sets the
 * shared showDownloader flag to true for whatever composable reads it.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenDownloaderItem(val showDownloader: MutableState<Boolean>) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // The click lambda sits in a keyless remember, so one instance survives recompositions;
        // since it always writes true, repeated clicks leave the flag unchanged.
        SettingTile(
            title = "Downloader",
            icon  = Icons.Filled.Download,
            value = "downloads.example",
            onClick = remember { { showDownloader.value = true } }
        )
    }
}
