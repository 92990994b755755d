/*
 * Copies each track change from the player into Compose state so the UI recomposes.
 */
package com.example.myplayer

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class TracksListener(private val tracks: MutableState<Tracks>) : Player.Listener {
    override fun onTracksChanged(t: Tracks) { tracks.value = t }
}
