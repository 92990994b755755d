/*
 * Renders a settings grid tile that shows whether live channels are sorted A–Z or in provider
 * order, and flips that preference when clicked.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

// ─── Live sort tile ───────────────────────────────────────────────────────────

@Composable
internal fun LazyGridItemScope.sortAzItem(
    sortAz: Boolean,
    prefs: AppPrefs,
    tick: MutableIntState
) {
    // The subtitle comes from the sortAz argument, but the click handler negates prefs.sortAz
    // itself, so each toggle starts from the stored value; the handler is kept across
    // recompositions until prefs changes.
    SettingTile(
        title    = "Live Channel Sort",
        icon     = Icons.Filled.SortByAlpha,
        subtitle = if (sortAz) "A – Z" else "Provider order",
        onClick  = remember(prefs) {
            // Toggle the preference and bump the tick so the settings screen recomposes
            { prefs.sortAz = !prefs.sortAz; tick.intValue = tick.intValue + 1 }
        }
    )
}
