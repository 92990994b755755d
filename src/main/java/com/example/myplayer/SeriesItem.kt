package com.example.myplayer

/** Une série. */
data class SeriesItem(val id: String, val name: String, val cover: String?)
