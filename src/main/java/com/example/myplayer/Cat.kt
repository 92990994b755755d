package com.example.myplayer

/** A category: the provider's id (null for an M3U group) and the name shown. */
data class Cat(val id: String?, val name: String)
