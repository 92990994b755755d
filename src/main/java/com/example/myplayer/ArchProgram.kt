package com.example.myplayer

/**
 * start and end are numbers; startText is held separately for display.
 */
private class ArchProgram(val title: String, val startText: String, val start: Long, val end: Long)
