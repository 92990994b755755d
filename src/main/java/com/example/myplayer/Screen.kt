/*
 * Lists the app's screens as a sealed set: single objects for plain screens, and data classes for
 * detail screens that carry the movie or series shown.
 */
package com.example.myplayer

sealed class Screen {
    object Home : Screen()
    object Live : Screen()
    object Movies : Screen()
    object Series : Screen()
    object Catchup : Screen()
    object Epg : Screen()
    object Settings : Screen()
    object Playlists : Screen()
    object AddPlaylist : Screen()
    object Account : Screen()
    object PlaylistExpired : Screen()
    data class MovieDetail(val movie: Channel) : Screen()
    data class Episodes(val series: SeriesItem) : Screen()
}
