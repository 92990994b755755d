/*
 * Wraps a mutable float state as a function returning its current value.
 */
package com.example.myplayer

import androidx.compose.runtime.MutableFloatState

private class ProgressProvider(
    private val progressDelegate: MutableFloatState
) : () -> Float {
    override fun invoke(): Float = progressDelegate.floatValue
}
