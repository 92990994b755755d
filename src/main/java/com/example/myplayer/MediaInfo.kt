/*
 * Holds descriptive media details as strings, each defaulting to an empty string.
 */
package com.example.myplayer

data class MediaInfo(
    val plot: String = "", val genre: String = "", val year: String = "",
    val duration: String = "", val rating: String = "", val cast: String = "",
    val director: String = "", val tmdbId: String = ""
)
