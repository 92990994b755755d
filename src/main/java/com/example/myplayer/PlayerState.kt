package com.example.myplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Tracks

// Reads and writes of the player's Compose state, shared by its listeners.
internal fun readReadySince(s: MutableLongState): Long = s.longValue
internal fun writeReadySince(s: MutableLongState, v: Long) { s.longValue = v }
internal fun readAutoRetries(s: MutableIntState): Int = s.intValue
internal fun writeAutoRetries(s: MutableIntState, v: Int) { s.intValue = v }
internal fun readRetryJob(s: MutableState<Runnable?>): Runnable? = s.value
internal fun writeRetryJob(s: MutableState<Runnable?>, v: Runnable?) { s.value = v }
internal fun writeError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun writeResolution(s: MutableState<String>, v: String) { s.value = v }
internal fun readPendingSub(s: MutableState<Boolean>): Boolean = s.value
internal fun writePendingSub(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun writeTracks(s: MutableState<Tracks>, v: Tracks) { s.value = v }
internal fun readResolutionNow(s: State<String>): String = s.value
