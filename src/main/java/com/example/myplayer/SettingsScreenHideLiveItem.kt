/*
 * Shows the hide-live-categories tile with the caller's hLive text, and on click writes the key
 * "hide-live" into the shared dialog state, which the sibling tiles fill with their own keys.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenHideLiveItem(val hLive: String, val dialog: MutableState<String?>) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // hLive is read at each composition, so new text shows only when the caller builds this
        // item with it, while the keyless remembered click lambda stays the same.
        SettingTile(
            title = "Hide Live Categories",
            icon  = Icons.Filled.VisibilityOff,
            value = hLive,
            onClick = remember { { dialog.value = "hide-live" } }
        )
    }
}
