/*
 * Shows the parental-control tile and, on click, either asks for a new PIN, switches the control
 * on at once, or asks to switch it off, using the shared dialog keys.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenParentalItem(val parental: Boolean, val prefs: AppPrefs, val pinError: MutableState<String?>, val dialog: MutableState<String?>, val tick: MutableIntState) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // The ON/OFF text comes from the parental parameter, while the click reads prefs.parental
        // live, so the two can differ until the caller recomposes with a fresh value.
        SettingTile(
            title = "Parental Control",
            icon  = Icons.Filled.Lock,
            value = if (parental) "ON" else "OFF",
            onClick = remember(prefs) { {
                // Clearing pinError first keeps an earlier PIN message from carrying over into the
                // next dialog.
                pinError.value = null
                if (!prefs.parental) {
                    // With no PIN saved (blank counts as none) a new one must be set first; with
                    // one saved, control turns on directly and tick is incremented so composables
                    // reading it recompose.
                    if (prefs.pin.isBlank()) dialog.value = "pin-new"
                    else { prefs.parental = true; tick.intValue++ }
                } else dialog.value = "pin-off"
            }
            }
        )
    }
}
