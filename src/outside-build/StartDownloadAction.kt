/*
 * Captures a download item, a coroutine scope, a context and several mutable states, and on each
 * invocation forwards all of them with the item's url to startDownload. Every call reuses the same
 * captured state holders, so repeated invocations share them.
 */
package com.example.myplayer

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class StartDownloadAction(
    private val d: DlItem,
    private val scope: CoroutineScope,
    private val busyUrlDelegate: MutableState<String?>,
    private val readyDelegate: MutableState<Pair<String, File>?>,
    private val ctx: Context,
    private val statusDelegate: MutableState<String>,
    private val progressDelegate: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        startDownload(
            scope = scope,
            busyUrlDelegate = busyUrlDelegate,
            readyDelegate = readyDelegate,
            ctx = ctx,
            statusDelegate = statusDelegate,
            progressDelegate = progressDelegate,
            url = d.url
        )
    }
}
