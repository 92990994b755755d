/*
 * Shows the language tile with the current language label, and on click writes the key "language"
 * into the shared dialog state.
 */
package com.example.myplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenLanguageItem(val dialog: MutableState<String?>) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Unlike the hide tiles, the label is not passed in but read from I18n.lang at each
        // composition, so it reflects whatever language is set there then.
        SettingTile(
            title   = "Language",
            icon    = Icons.Filled.Language,
            value   = I18n.lang.label,
            onClick = remember { { dialog.value = "language" } }
        )
    }
}
