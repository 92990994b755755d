/*
 * Lets a Compose DisposableEffect unregister one lifecycle observer when the effect is disposed.
 */
package com.example.myplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class RemoveLifecycleObserver(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
): DisposableEffectResult {
    override fun dispose() {
        // Removes only this observer; others on the same lifecycle keep getting events.
        lifecycle.removeObserver(observer)
    }

}
