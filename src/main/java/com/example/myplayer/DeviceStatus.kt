package com.example.myplayer

/** What the licence site says of this device: its key, licence, expiry, state and playlists. */
data class DeviceStatus(
    val mac: String,
    val deviceKey: String,
    val licenseType: String,
    val expiresAt: String?,
    val active: Boolean,
    val playlists: List<PlaylistInfo>,
)
