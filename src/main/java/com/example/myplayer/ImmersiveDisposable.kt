/*
 * Cleans up an immersive-mode effect by showing the system bars again, but only if immersive mode
 * was enabled and a controller exists.
 */
package com.example.myplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ImmersiveDisposable(
    private val enabled: Boolean,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
