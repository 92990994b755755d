/*
 * Holds a playlist's id, name, type, and nullable url, host, username and password as one
 * immutable value.
 */
package com.example.myplayer

data class PlaylistInfo(
    val id: Int,
    val name: String,
    val type: String,
    val url: String?,
    val host: String?,
    val username: String?,
    val password: String?
)
