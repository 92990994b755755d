/*
 * Tests the player's rules, away from the full screens where it can. On a real ExoPlayer it checks
 * FullPlayerListener's retry budget, then RemoteScrub's seek steps, VodPlaybackDisposable saving
 * the resume point, and VideoPlayer's external-player branch. Rig queues retries on the paused
 * main looper. retryDelay advances that looper 100 ms at a time until the retry sets playWhenReady
 * again, so delays are measured to the nearest 100 ms, and 20 s means that no retry came.
 */
package com.example.myplayer

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ProviderServer

/** The rules the player rests on: retries, scrub steps, the resume point, the external player. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The code that is retried with growing delays; the other codes tested here show at once.
     */
    private val net = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED

    /** A real ExoPlayer with the listener's states; retries run on the (paused) main looper. */
    private inner class Rig {
        val player = ExoPlayer.Builder(app).build()
        val error = mutableStateOf<String?>(null)
        /**
         * The listener writes its error text into error; the other states start blank.
         */
        val listener = FullPlayerListener(player, Handler(Looper.getMainLooper()), mutableLongStateOf(0L), mutableIntStateOf(0),
            mutableStateOf(null), false, error, mutableStateOf(""), mutableStateOf(false))
        /**
         * playWhenReady is cleared first, so retryDelay sees the retry set it again.
         */
        fun fail(code: Int) { player.playWhenReady = false; listener.onPlayerError(PlaybackException("test", null, code)) }
        /** How long until the queued retry prepared and restarted the player (it sets playWhenReady). */
        fun retryDelay(): Long {
            var waited = 0L
            while (!player.playWhenReady && waited < 20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); waited += 100 }
            return waited
        }
    }

    @Test
    fun networkErrorsAreRetriedEightTimesWithGrowingDelaysThenShown() {
        val r = Rig()
        val delays = (1..8).map { r.fail(net); assertNull(r.error.value); r.retryDelay() }
        // The delay grows by 1 s per attempt and stays at 5 s from the fifth on.
        assertEquals(listOf(1000L, 2000L, 3000L, 4000L, 5000L, 5000L, 5000L, 5000L), delays)
        // A ninth failure uses up the budget: the error shows and no retry is queued, so
        // retryDelay hits its 20 s cap.
        r.fail(net)
        assertEquals("Playback error (ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)", r.error.value)
        assertEquals(20_000L, r.retryDelay())
        r.player.release()
    }

    @Test
    fun thirtySecondsReadyRestoreTheBudgetWhileOtherErrorsShowAtOnce() {
        val r = Rig()
        repeat(8) { r.fail(net); r.retryDelay() }
        // 31 s in the ready state, past the 30 s needed, restores the budget, so the next failure
        // retries after 1 s.
        r.listener.onPlaybackStateChanged(Player.STATE_READY)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        r.fail(net)
        assertEquals(1000L, r.retryDelay())
        // A decoding error is not retried and shows immediately.
        r.fail(PlaybackException.ERROR_CODE_DECODING_FAILED)
        assertEquals("Playback error (ERROR_CODE_DECODING_FAILED)", r.error.value)
        r.player.release()
    }

    @Test
    fun holdingLeftOrRightSeeksInGrowingStepsInsideTheMovie() {
        val hour = 3_600_000L
        val ahead = RemoteScrub(KeyEvent.KEYCODE_DPAD_RIGHT, 1, 0L)
        // From 0 in a 3-hour item: 10 s, then +40 s, +60 s four times, then steps of 109 s growing
        // by 30 s to 289 s, and a last step of 300 s.
        assertEquals(listOf(10L, 50, 110, 170, 230, 290, 399, 538, 707, 906, 1135, 1394, 1683, 1983).map { it * 1000 },
            (1..14).map { ahead.advance(3 * hour) })
        val back = RemoteScrub(KeyEvent.KEYCODE_DPAD_LEFT, -1, 25_000L)
        // Back from 25 s: 10 s to 15 s, then clamped at 0 rather than going negative.
        assertEquals(listOf(15_000L, 0L), listOf(back.advance(hour), back.advance(hour)))
        // Forward from 55 s in a 60 s item stops at its end.
        assertEquals(60_000L, RemoteScrub(KeyEvent.KEYCODE_DPAD_RIGHT, 1, 55_000L).advance(60_000L))
    }

    @Test
    fun leavingAMovieSavesItsResumePointAndReleasesThePlayer() {
        val real = ExoPlayer.Builder(app).build()
        // Ten minutes into a 90-minute movie (the stand-in's sample lasts 2 s).
        val movie = object : ExoPlayer by real {
            override fun isCurrentMediaItemSeekable() = true
            override fun getCurrentPosition() = 600_000L
            override fun getDuration() = 5_400_000L
        }
        val ch = Channel("The Long Road", "Action", null, "${ProviderServer.base}/movie/demo/demo123/201.mp4")
        val user = UserData(app)
        var left = -1L
        // dispose passes the position to the callback, saves it as the resume point for this url,
        // and releases the player.
        VodPlaybackDisposable(movie, { left = it }, ResumeCtx("src", "movie"), user, ch).dispose()
        assertEquals(600_000L, left)
        assertEquals(600_000L, user.resumeItem("src", "movie", ch.url)?.position)
        assertTrue(real.isReleased)
    }

    private val news = Channel("Demo News", "News", null, "${ProviderServer.base}/live/demo/demo123/101.m3u8",
        mapOf("User-Agent" to "MiPlayer-Test/1.0"))

    @Test
    fun externalPlayerGetsTheStreamWithItsTypeAndTheProgramReturns() {
        // With the external player on, VideoPlayer hands the stream to another app and then calls
        // its last argument.
        AppPrefs(app).externalPlayer = true
        var done = false
        rule.setContent { VideoPlayer(news, 0L, {}, ResumeCtx("src", "live")) { done = true } }
        rule.waitUntil(5_000) { done }
        val sent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(news.url, sent.dataString)
        // An .m3u8 address is sent with the HLS type.
        assertEquals("application/x-mpegURL", sent.type)
        // Headers go as one flat array of names and values.
        assertEquals(listOf("User-Agent", "MiPlayer-Test/1.0"), sent.getStringArrayExtra("headers")!!.toList())
        // No built-in player is created, yet the channel is still recorded as last watched.
        assertNull(playerView(rule.activity))
        assertEquals("Demo News", UserData(app).lastWatched("src", "live").first().name)
    }

    @Test
    fun withNoAppForTheStreamTheBuiltInPlayerPlaysItAndSaysSo() {
        AppPrefs(app).externalPlayer = true
        // Activities now start only if some app resolves them, and none handles this stream.
        shadowOf(app).checkActivities(true)
        rule.setContent { VideoPlayer(news, 0L, {}, null) {} }
        // The built-in player takes over and shows the message.
        rule.onNodeWithText("Unable to start the player.").assertExists()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        assertNotNull(playerView(rule.activity)?.player)
    }
}
