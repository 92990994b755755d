/*
 * Shows the hide-VOD-categories tile with the caller's hMovie text, and on click writes the key
 * "hide-movie" into the shared dialog state used by the other setting tiles.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenHideMovieItem(val hMovie: String, val dialog: MutableState<String?>) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // The dialog key must match whatever reads the dialog state; a typo here would set a value
        // nothing recognises and the click would seem to do nothing.
        SettingTile(
            title = "Hide VOD Categories",
            icon  = Icons.Filled.VisibilityOff,
            value = hMovie,
            onClick = remember { { dialog.value = "hide-movie" } }
        )
    }
}
