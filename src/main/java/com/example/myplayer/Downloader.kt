/*
 * Shows a screen that loads a list of downloadable items from Downloader.list(), lets the user
 * fetch one of them or a typed URL, and hands the resulting file to the installer. Loading is
 * driven by the reload counter: the LaunchedEffect reruns whenever it changes. Downloads run in
 * the composable's coroutine scope. downloadingUrl acts as a one-download-at-a-time guard and also
 * marks the row that shows progress, while progress and status feed the UI. lastFile remembers the
 * last finished download, so pressing Install again for the same normalized URL skips the network.
 */
package com.example.myplayer

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The 44dp button is clipped before the background is drawn, so the tileHot color follows the
 * rounded shape. The same shape is passed to tvClickable.
 */
@Composable
private fun DlButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(Mi.tileHot)
            .tvClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
}

@Composable
fun DownloaderScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // state starts as Busy and is replaced by the outcome of each load.
    var state by remember { mutableStateOf<Load<List<DlItem>>>(Load.Busy) }
    // reload carries no data of its own. It is only the LaunchedEffect key, so incrementing it
    // reruns the load.
    var reload by remember { mutableIntStateOf(0) }
    var custom by remember { mutableStateOf("") }
    // Holds the normalized URL of the download in flight, or null when idle. It both blocks new
    // downloads and selects which row shows the progress bar.
    var downloadingUrl by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    var status by remember { mutableStateOf("") }
    // Pairs the normalized URL with the file it produced. It is only set after a successful
    // download.
    var lastFile by remember { mutableStateOf<Pair<String, File>?>(null) }

    BackHandler(onBack = onBack)

    // Setting Busy first makes a retry show the spinner again. CancellationException is rethrown
    // so that leaving the screen or starting a new reload cancels the coroutine instead of being
    // caught below and shown as an error.
    LaunchedEffect(reload) {
        state = Load.Busy
        state = try {
            Load.Ok(Downloader.list())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: "Network error")
        }
    }

    // Maps Downloader.install's result to a message. null means the installer was launched,
    // "allow" means install permission must be granted first, and any other string is shown as a
    // failure.
    fun install(f: File) {
        status = when (Downloader.install(ctx, f)) {
            null -> tr("Installer opened. Confirm the installation.")
            "allow" -> tr("Allow installing apps from MiPlayer, come back and press Install.")
            else -> tr("Unable to open the installer.")
        }
    }

    // Returns early while any download is running. The URL is normalized once, and that same value
    // is used for the cache check, the busy marker and lastFile.
    fun download(url: String) {
        if (downloadingUrl != null) return
        val u = Downloader.normalize(url)
        // Reuse the file already downloaded for the same URL
        val cached = lastFile
        // A cache hit needs the same normalized URL and a file still on disk. If the file was
        // deleted, the code falls through to a fresh download.
        if (cached != null && cached.first == u && cached.second.exists()) { install(cached.second); return }
        scope.launch {
            downloadingUrl = u; progress = 0f; status = tr("Downloading…")
            try {
                // The callback writes straight into progress, which the busy row's
                // LinearProgressIndicator reads through its lambda.
                val f = Downloader.download(ctx, u) { p -> progress = p }
                lastFile = u to f
                install(f)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // When the exception has no message, the status ends with a trailing space after
                // "Download failed.".
                status = tr("Download failed.") + " " + (e.message ?: "")
            }
            // Reached after both success and a caught failure, which re-enables the buttons.
            downloadingUrl = null
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Mi.bg)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Box(Modifier.fillMaxWidth()) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(
                    painterResource(R.drawable.ic_arrow_left), contentDescription = tr("Back"),
                    tint = Color.White, modifier = Modifier.size(22.dp),
                )
            }
            Text(
                tr("Downloader"),
                Modifier.align(Alignment.Center),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "downloads.example/downloads",
            Modifier.fillMaxWidth(),
            color = Mi.muted, fontSize = 12.sp, textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the list area all the leftover height, keeping the status line and URL
        // row at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (val s = state) {
                Load.Busy -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Mi.hot)
                is Load.Err -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(tr("Unable to load the list."), color = Mi.error)
                    Spacer(Modifier.height(10.dp))
                    // Incrementing reload restarts the LaunchedEffect above.
                    DlButton(tr("Retry")) { reload++ }
                }
                is Load.Ok -> if (s.v.isEmpty()) {
                    Text(tr("Nothing here"), Modifier.align(Alignment.Center), color = Mi.muted)
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // LazyColumn keys must be unique, so the list must not contain two items
                        // with the same url.
                        items(s.v, key = { it.url }) { item ->
                            val busy = downloadingUrl == Downloader.normalize(item.url)
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Mi.tile)
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                    if (busy) {
                                        Spacer(Modifier.height(8.dp))
                                        LinearProgressIndicator(
                                            progress = { progress },
                                            modifier = Modifier.fillMaxWidth().height(3.dp),
                                            color = Mi.hot, trackColor = Mi.panel,
                                        )
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                // While busy, the label becomes "…". Tapping again hits the guard
                                // in download and does nothing.
                                DlButton(if (busy) "…" else tr("Install")) { download(item.url) }
                            }
                        }
                    }
                }
            }
        }

        // Shown only when non-empty. The message stays until the next download or install replaces
        // it.
        if (status.isNotEmpty()) Text(status, Modifier.padding(vertical = 4.dp), color = Mi.amber, fontSize = 13.sp)

        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = custom,
                onValueChange = { custom = it },
                modifier = Modifier.weight(1f).height(52.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                placeholder = { Text("https://…", color = Mi.muted, fontSize = 14.sp) },
                singleLine = true,
                shape = RoundedCornerShape(26.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Mi.hot,
                    focusedBorderColor = Mi.hot,
                    unfocusedBorderColor = Mi.line,
                ),
            )
            Spacer(Modifier.width(10.dp))
            // Blank input is ignored. Typed text goes through the same download path, so it is
            // normalized and subject to the same guard and cache as list items.
            DlButton(tr("Download")) { if (custom.isNotBlank()) download(custom) }
        }
    }
}
