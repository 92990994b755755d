package com.example.myplayer

/**
 * Expiry status of a playlist: whether it has expired, and its end date when
 * known.
 */
data class PlaylistExpiry(val expired: Boolean, val date: String?)
