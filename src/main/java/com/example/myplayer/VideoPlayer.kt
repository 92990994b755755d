/*
 * Plays a channel either in another app or in a built-in ExoPlayer with its own overlay controls.
 * VideoPlayer records Last Watched and, when the external-player preference is set, first tries an
 * ACTION_VIEW intent. It composes PlayerBody only if that attempt fails or the preference is off.
 * PlayerBody builds one player per stream URL and shares remembered states (error, resolution,
 * tracks, retry bookkeeping) with the listeners it attaches. It ties the player's life to
 * DisposableEffects and drives the controls from a `poke` counter that re-shows them for 4 s.
 * Remote keys scrub, pause, toggle subtitles and cycle the aspect mode, and a load error replaces
 * the picture with a Retry panel.
 */
package com.example.myplayer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import kotlinx.coroutines.delay

/** What the program plays: the channel, where its resume point and Last Watched entry go, and where it starts. */
data class Playing(val channel: Channel, val resume: ResumeCtx?, val position: Long = 0L)

/** The aspect modes of AppPrefs.aspect, in index order. */
private val ASPECTS = listOf(
    "Fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
    "Stretch" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
    "Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
)

/** The channel's own MIME type, else HLS for a .m3u8 address; null lets ExoPlayer guess. */
internal fun mimeOf(channel: Channel): String? = channel.mimeType
    ?: MimeTypes.APPLICATION_M3U8.takeIf { channel.url.substringBefore('?').endsWith(".m3u8", true) }

/** Hands the stream to another app (ACTION_VIEW with its type); false when none can take it. */
internal fun openExternal(ctx: Context, channel: Channel): Boolean {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(channel.url), mimeOf(channel) ?: "video/*")
        .putExtra("title", channel.name)
    // MX Player and its kind read the request headers as one flat key, value array.
    if (channel.headers.isNotEmpty()) {
        // Flattens the header map into alternating keys and values. For example, {User-Agent: a,
        // Referer: b} becomes [User-Agent, a, Referer, b].
        intent.putExtra("headers", channel.headers.flatMap { listOf(it.key, it.value) }.toTypedArray())
    }
    // Android requires NEW_TASK when an activity is started from a context that is not itself an
    // Activity.
    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only a missing handler is turned into false; any other exception from startActivity
    // propagates to the caller.
    return try { ctx.startActivity(intent); true } catch (e: ActivityNotFoundException) { false }
}

/**
 * Plays [channel] full screen from [position] (ms). [onSeek] gets every position the user seeks to
 * and the one left at; [resume] says where Last Watched and (movies, episodes) the resume point go.
 * [onDone] leaves: Back, or a stream handed to an external player.
 */
@Composable
fun VideoPlayer(channel: Channel, position: Long, onSeek: (Long) -> Unit, resume: ResumeCtx?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { AppPrefs(ctx) }
    // null while an external player is being tried.
    var builtIn by remember(channel.url) { mutableStateOf(if (prefs.externalPlayer) null else true) }
    // Keyed on the URL, so a new stream starts without a leftover notice.
    var notice by remember(channel.url) { mutableStateOf<String?>(null) }
    BackHandler(onBack = onDone)
    // Runs once per URL. Last Watched is recorded before the external attempt, so it is saved
    // whichever player ends up playing.
    LaunchedEffect(channel.url) {
        resume?.let {
            UserData(ctx).addLastWatched(it.source, it.kind,
                SavedItem(channel.name, channel.group, channel.logo, channel.url, channel.headers, channel.mimeType))
        }
        if (builtIn == null) {
            // On success the screen is left at once. On failure the built-in player takes over and
            // the notice explains why.
            if (openExternal(ctx, channel)) onDone()
            else { notice = tr("Unable to start the player."); builtIn = true }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // No ExoPlayer is built while builtIn is still null, so an external attempt never opens
        // the stream twice.
        if (builtIn == true) PlayerBody(channel, position, onSeek, resume, onDone)
        notice?.let {
            // Keyed on the text, so a different notice restarts the 6 s timer.
            LaunchedEffect(it) { delay(6_000); notice = null }
            Text(
                it, Modifier.align(Alignment.TopCenter).padding(top = 24.dp).clip(RoundedCornerShape(8.dp))
                    .background(Mi.panel).padding(horizontal = 16.dp, vertical = 8.dp),
                color = Mi.warn, fontSize = 15.sp,
            )
        }
    }
}

/** The built-in player: ExoPlayer, its listeners and disposables, the controls and the keys. */
@Composable
private fun PlayerBody(channel: Channel, position: Long, onSeek: (Long) -> Unit, resume: ResumeCtx?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val prefs = remember { AppPrefs(ctx) }
    // A stream counts as live if the parser classes the channel as live or the caller's context
    // says so. This choice picks the error policy, buffering, start position and which disposable
    // runs.
    val live = remember(channel.url, resume) { M3uParser.kind(channel) == "live" || resume?.kind == "live" }
    // Keyed on the URL: a new URL builds a new player, and every effect and state keyed on
    // `player` below is reset with it.
    val player = remember(channel.url) {
        // The channel's headers become default request properties, so each HTTP request for this
        // stream carries them.
        val http = OkHttpDataSource.Factory(Api.playback).setDefaultRequestProperties(channel.headers)
        // DefaultDataSource sends HTTP(S) through OkHttp and handles local schemes such as file
        // and content itself.
        val sources = DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, http))
            .setLoadErrorHandlingPolicy(PlaybackConfig.errorPolicy(live))
        ExoPlayer.Builder(ctx)
            .setTrackSelector(PlaybackConfig.selector(ctx))
            .setLoadControl(PlaybackConfig.loadControl(ctx, live))
            .setMediaSourceFactory(sources)
            .build().apply {
                val item = MediaItem.Builder().setUri(channel.url).setMimeType(mimeOf(channel)).build()
                // Movies and episodes start at the saved point; live starts at its default position.
                if (!live && position > 0) setMediaItem(item, position) else setMediaItem(item)
                playWhenReady = true
                // Loading starts here, so the player is already preparing before the first frame
                // of the UI is drawn.
                prepare()
            }
    }
    // One main-thread handler that survives player changes; the listener schedules delayed work on
    // it through retryJob.
    val retryHandler = remember { Handler(Looper.getMainLooper()) }
    // These states are handed to FullPlayerListener. error and resolution are also read by the
    // overlay below, so what the listener writes shows up on screen.
    val readySince = remember(player) { mutableLongStateOf(0L) }
    val autoRetries = remember(player) { mutableIntStateOf(0) }
    val retryJob = remember(player) { mutableStateOf<Runnable?>(null) }
    val error = remember(player) { mutableStateOf<String?>(null) }
    val resolution = remember(player) { mutableStateOf("") }
    val pendingSub = remember(player) { mutableStateOf(false) }
    val tracks = remember(player) { mutableStateOf(Tracks.EMPTY) }
    val listener = remember(player) {
        FullPlayerListener(player, retryHandler, readySince, autoRetries, retryJob, live, error, resolution, pendingSub)
    }
    // Effects are disposed in reverse order: the listeners come off before this one releases the player.
    DisposableEffect(player) {
        // The live and VOD disposables are chosen once per player. Only the VOD one receives
        // onSeek, resume, UserData and the channel.
        if (live) LivePlayerDisposable(player) else VodPlaybackDisposable(player, onSeek, resume, UserData(ctx), channel)
    }
    DisposableEffect(player) {
        // The listener is added before the disposable is returned, and that disposable is also
        // given retryJob and the handler.
        player.addListener(listener)
        FullPlayerDisposable(player, listener, retryJob, retryHandler)
    }
    DisposableEffect(player) {
        // Keeps `tracks` current, which drives whether the subtitle button shows and what it says.
        val l = TracksListener(tracks)
        player.addListener(l)
        TracksListenerDisposable(player, l)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both the lifecycle and the player, so the observer is re-registered for a new owner
    // or a new player.
    DisposableEffect(lifecycle, player) {
        // In the background the stream pauses; the user starts it again.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_STOP) player.pause() }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    DisposableEffect(view) {
        // Only an Activity context yields an insets controller. Otherwise controller is null and
        // the bars are left as they are.
        val controller = (ctx as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        // With bars hidden, a swipe shows them briefly without leaving immersive mode.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        ImmersiveDisposable(controller != null, controller)
    }
    var showRes by remember(player) { mutableStateOf(false) }
    // Once awaitResolution returns, the resolution badge is shown for 4 s. It appears only while
    // the controls are hidden.
    LaunchedEffect(player) { awaitResolution(resolution); showRes = true; delay(4_000); showRes = false }

    // Clamps a stored index into the ASPECTS range. For example, 7 becomes 2 (Zoom) and -1 becomes
    // 0 (Fit).
    var aspect by remember { mutableIntStateOf(prefs.aspect.coerceIn(0, ASPECTS.lastIndex)) }
    // The subtitle style is read once when PlayerBody enters composition. A style saved later
    // applies the next time the player screen opens.
    val style = remember { prefs.subStyle() }
    // The controls show for 4 s after each touch or key.
    var ui by remember { mutableStateOf(true) }
    // Incrementing poke restarts the effect below, which is how a touch or key keeps the controls
    // up.
    var poke by remember { mutableIntStateOf(0) }
    // Tracks the remote key currently being held to scrub; while one is active the controls are
    // not auto-hidden.
    var scrub by remember { mutableStateOf<RemoteScrub?>(null) }
    // -1 means no scrub target, and the progress bar then shows the real position.
    var scrubTo by remember { mutableLongStateOf(-1L) }
    var pos by remember { mutableLongStateOf(0L) }
    var dur by remember { mutableLongStateOf(0L) }
    var paused by remember { mutableStateOf(false) }
    // After the 4 s the controls hide only if no scrub is in progress. A held seek key keeps
    // poking, which restarts this effect.
    LaunchedEffect(poke) { ui = true; delay(4_000); if (scrub == null) ui = false }
    // Polls position, duration and pause state every 500 ms, but only while the controls are
    // visible. The loop ends once ui turns false.
    LaunchedEffect(ui) {
        while (ui) { pos = player.currentPosition; dur = player.duration; paused = !player.playWhenReady; delay(500) }
    }
    val groups = tracks.value.groups
    // The button needs at least one supported text track; subsOn checks whether one is selected
    // right now.
    val hasSubs = groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
    val subsOn = groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
    // Reads back playWhenReady after flipping it so that the icon matches the player's state.
    val togglePause: () -> Unit = { player.playWhenReady = !player.playWhenReady; paused = !player.playWhenReady; poke++ }
    // Turning subtitles off clears pendingSub first, so the listener does not switch them straight
    // back on.
    val toggleSubs: () -> Unit = {
        if (subsOn) {
            pendingSub.value = false
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        } else {
            // The listener turns on the first text track now, or as soon as one appears.
            pendingSub.value = true
            // Calls the listener directly with the current tracks, so an already available text
            // track is picked without waiting for the next change event.
            listener.onTracksChanged(player.currentTracks)
        }
        poke++
    }
    // Cycles 0 → 1 → 2 → 0 and saves the choice, so the next stream opens with the same aspect
    // mode.
    val nextAspect: () -> Unit = { aspect = (aspect + 1) % ASPECTS.size; prefs.aspect = aspect; poke++ }
    // Returning true consumes the key before focus handling sees it; false lets other keys pass
    // through.
    val onKey = { e: KeyEvent ->
        val code = e.nativeKeyEvent.keyCode
        val down = e.type == KeyEventType.KeyDown
        when (code) {
            NativeKeyEvent.KEYCODE_DPAD_LEFT, NativeKeyEvent.KEYCODE_DPAD_RIGHT,
            NativeKeyEvent.KEYCODE_MEDIA_REWIND, NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                val length = player.duration
                // Live streams, an unknown or zero duration, and unseekable items skip the scrub.
                // The key is still consumed and still shows the controls.
                if (!live && length > 0 && player.isCurrentMediaItemSeekable) {
                    if (down) {
                        // Each repeat of a held key moves the target further; the seek happens on release.
                        val back = code == NativeKeyEvent.KEYCODE_DPAD_LEFT || code == NativeKeyEvent.KEYCODE_MEDIA_REWIND
                        // A repeat of the same key continues the current scrub. Pressing the
                        // opposite key starts a new scrub from the current position in the new
                        // direction.
                        val s = scrub?.takeIf { it.keyCode == code }
                            ?: RemoteScrub(code, if (back) -1 else 1, player.currentPosition).also { scrub = it }
                        scrubTo = s.advance(length)
                    } else scrub?.takeIf { it.keyCode == code }?.let {
                        player.seekTo(it.target); onSeek(it.target); pos = it.target
                        scrub = null; scrubTo = -1L
                    }
                }
                poke++
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.KEYCODE_ENTER, NativeKeyEvent.KEYCODE_NUMPAD_ENTER,
            NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, NativeKeyEvent.KEYCODE_SPACE -> {
                // repeatCount 0 makes a held key toggle only once; the key-up event is consumed
                // without action.
                if (down && e.nativeKeyEvent.repeatCount == 0) togglePause()
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_UP -> { if (down && e.nativeKeyEvent.repeatCount == 0) toggleSubs(); true }
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> { if (down && e.nativeKeyEvent.repeatCount == 0) nextAspect(); true }
            else -> false
        }
    }
    val focus = remember { FocusRequester() }
    // runCatching swallows the exception requestFocus throws if the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // onPreviewKeyEvent sees keys before any child does, so the remote controls the player even
    // while a button could take focus.
    Box(Modifier.fillMaxSize().background(Color.Black).focusRequester(focus).focusable().onPreviewKeyEvent(onKey)) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    // PlayerView's built-in controller is off; the Compose overlay below provides
                    // the controls instead.
                    useController = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                    // Keeps the display awake for as long as this view is attached.
                    keepScreenOn = true
                    subtitleView?.apply {
                        // The user's style wins over the one embedded in the subtitles.
                        setApplyEmbeddedStyles(false)
                        // Scales the default size fraction by the percent, so 150 gives 1.5 times
                        // the default.
                        setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * style.size / 100f)
                        // With a background the edge is plain. Without one the text gets a black
                        // outline so it stays readable on bright video.
                        setStyle(CaptionStyleCompat(
                            SUB_COLORS.getOrElse(style.color) { SUB_COLORS[0] }.second.toArgb(),
                            if (style.bg) 0x99000000.toInt() else 0, 0,
                            if (style.bg) CaptionStyleCompat.EDGE_TYPE_NONE else CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                            android.graphics.Color.BLACK, null,
                        ))
                    }
                    // Attaches the player last, after the subtitle view is configured. onRelease
                    // detaches it when the view goes away.
                    this.player = player
                }
            },
            update = { it.resizeMode = ASPECTS[aspect].second },
            onRelease = { it.player = null },
            modifier = Modifier.fillMaxSize(),
        )
        // Drawn above the video to take taps: a tap hides visible controls, otherwise it pokes
        // them back on.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { if (ui) ui = false else poke++ } })
        // While the controls show, the resolution appears in the title row instead of this badge.
        if (showRes && !ui) {
            Text(
                resolution.value, Modifier.align(Alignment.TopEnd).padding(16.dp).clip(RoundedCornerShape(6.dp))
                    .background(Mi.glass).padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White, fontSize = 13.sp,
            )
        }
        if (ui) {
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD000000))))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(channel.name, Modifier.weight(1f), color = Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                    if (resolution.value.isNotEmpty()) Text(resolution.value, color = Mi.muted, fontSize = 13.sp)
                    if (live) {
                        Spacer(Modifier.width(10.dp))
                        Text(tr("LIVE"), Modifier.clip(RoundedCornerShape(4.dp)).background(Mi.crimson)
                            .padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 12.sp)
                    }
                }
                if (channel.group.isNotBlank()) Text(channel.group, color = Mi.muted, fontSize = 13.sp, maxLines = 1)
                // The progress bar appears only for VOD with a known positive duration. During a
                // scrub it shows the target rather than the playing position.
                if (!live && dur > 0) {
                    val shown = if (scrubTo >= 0) scrubTo else pos
                    Spacer(Modifier.height(8.dp))
                    // For example, 30 000 ms into a 120 000 ms item gives 0.25; the coercion keeps
                    // out-of-range values inside the bar.
                    LinearProgressIndicator(
                        progress = { (shown.toFloat() / dur).coerceIn(0f, 1f) },
                        Modifier.fillMaxWidth().height(4.dp), color = Mi.hot, trackColor = Mi.line,
                    )
                    Text("${clock(shown)} / ${clock(dur)}", color = Color.White, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PlayerButton(Icons.AutoMirrored.Filled.ArrowBack, tr("Back"), onDone)
                    PlayerButton(if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause, tr(if (paused) "Play" else "Pause"), togglePause)
                    // The ▲ and ▼ marks point to the Up and Down keys that do the same as these
                    // buttons.
                    if (hasSubs) PlayerButton(Icons.Filled.Subtitles, "▲ ${tr("Subtitles")}: ${tr(if (subsOn) "On" else "Off")}", toggleSubs)
                    PlayerButton(Icons.Filled.AspectRatio, "▼ ${tr(ASPECTS[aspect].first)}", nextAspect)
                }
            }
        }
        // A readable error with Retry instead of a dead black screen.
        error.value?.let { msg ->
            Column(
                Modifier.align(Alignment.Center).clip(RoundedCornerShape(12.dp)).background(Mi.panel).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(msg, color = Mi.error, fontSize = 16.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Resets the automatic retry count so the listener gets its full set of
                    // retries again. A live stream also jumps back to its default position before
                    // preparing again.
                    PlayerButton(Icons.Filled.Refresh, tr("Retry")) {
                        error.value = null
                        autoRetries.intValue = 0
                        if (live) player.seekToDefaultPosition()
                        player.prepare()
                        player.playWhenReady = true
                    }
                    PlayerButton(Icons.AutoMirrored.Filled.ArrowBack, tr("Back"), onDone)
                }
            }
        }
    }
}

/**
 * A rounded pill holding an icon and a label that the remote can focus and click through
 * tvClickable.
 */
@Composable
private fun PlayerButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Row(
        Modifier.clip(shape).background(Mi.glass).tvClickable(shape, onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the label next to the icon already says the same.
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

/** h:mm:ss, or m:ss under an hour. */
private fun clock(ms: Long): String {
    // Negative input is clamped to 0 and shows as "0:00"; the value is in whole seconds after the
    // division.
    val s = ms.coerceAtLeast(0) / 1000
    // For example, 3 725 000 ms is 3725 s, which gives "1:02:05", and 59 000 ms gives "0:59".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
