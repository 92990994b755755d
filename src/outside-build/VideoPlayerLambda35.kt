/*
 * Wraps a call to composeLambda35 as a Function2 of Composer and Int, so the player, its callbacks
 * and its settings can be handed on as one composable body. All twenty-two captured values are
 * forwarded unchanged, followed by the composer and the int.
 */
package com.example.myplayer

import androidx.compose.runtime.Composer
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerLambda35(
    private val player: ExoPlayer,
    private val url: String?,
    private val live: Boolean,
    private val title: String?,
    private val tracks: List<*>,
    private val selectedIndex: Int,
    private val onBack: () -> Unit,
    private val onSettings: () -> Unit,
    private val onDismiss: () -> Unit,
    private val isPending: Boolean,
    private val onRetry: () -> Unit,
    private val style: SubStyle?,
    private val onSelect: (Int?) -> Unit,
    private val onReset: () -> Unit,
    private val label: String?,
    private val onPick: (Long?) -> Unit,
    private val count: Int,
    private val first: String?,
    private val second: String?,
    private val extra1: Int,
    private val extra2: Int,
    private val extra3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The arguments are positional and several share a type, so reordering fields would silently
     * swap values such as extra1 to extra3.
     */
    override fun invoke(p1: Composer, p2: Int) = composeLambda35(player, url, live, title, tracks, selectedIndex, onBack, onSettings, onDismiss, isPending, onRetry, style, onSelect, onReset, label, onPick, count, first, second, extra1, extra2, extra3, p1, p2)
}
