package com.example.myplayer

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** The player view shown in [a], if any. */
internal fun playerView(a: Activity): PlayerView? {
    fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    return find(a.window.decorView)
}

/** A channel of the provider stand-in played from the EPG, with the headers of its M3U entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class PlayerTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun channelFromTheGuidePlaysWithItsHeadersAndBackReturnsToTheGuide() {
        // The stand-in keeps every request it answered (MockWebServer's queue); it has no accessor of its own.
        val server = ProviderServer.start().let {
            ProviderServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(it) as MockWebServer
        }
        // A plain M3U file (no account behind it), so the guide lists its entries with their #EXTVLCOPT headers.
        val m3u = PlaylistInfo(3, "Demo file", "m3u", "${ProviderServer.base}/lists/playlist.m3u.gz", null, null, null)
        runBlocking { PlaylistLoader.clearCache() }
        rule.setContent { Portal(DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, listOf(m3u))) }
        rule.onNodeWithText("EPG").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Info 24").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Info 24").onFirst().performClick()

        var stream: RecordedRequest? = null
        rule.waitUntil(20_000) {
            generateSequence { server.takeRequest(10, TimeUnit.MILLISECONDS) }
                .firstOrNull { it.path == "/live/demo/demo123/104.ts" }?.let { stream = it }
            stream != null
        }
        assertEquals("MiPlayer-Test/1.0", stream?.getHeader("User-Agent"))
        assertEquals("http://127.0.0.1/", stream?.getHeader("Referer"))
        // Robolectric has no decoders: the player gets ready (and may run to the end) or shows its error.
        rule.waitUntil(20_000) {
            val state = playerView(rule.activity)?.player?.playbackState
            state == Player.STATE_READY || state == Player.STATE_ENDED ||
                rule.onAllNodesWithText("Playback error", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("Info 24", UserData(rule.activity).lastWatched(CatalogStore.source(m3u), "live").first().name)

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(10_000) { playerView(rule.activity) == null }
        rule.onAllNodesWithText("Info 24").onFirst().assertExists()
    }
}
