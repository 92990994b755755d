package com.example.myplayer

/**
 * Private top-level class, visible only inside this file.
 */
private class ArchChannel(val id: String, val name: String, val logo: String?, val days: Int)
