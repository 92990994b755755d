package com.example.myplayer

/** Invalid playlist data, with the URL of the response if known. */
class InvalidPlaylist(message: String, val responseUrl: String? = null) : IllegalArgumentException(message)
