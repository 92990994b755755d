/*
 * Walks from the Portal's Movies and Series screens into their detail screens, checking info,
 * cast, rating and playback against the local ProviderServer, then tests ratingKey on its own.
 * played searches the activity's view tree depth-first for a PlayerView and reads the URI of its
 * current media item. Playback is therefore judged by the address actually loaded, not by any
 * text. back goes through the activity's back dispatcher and waits for idle, so each call closes
 * one screen before the next step.
 */
package com.example.myplayer

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** The movie and series detail screens, opened from the browse screens, and their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class DetailTest {
    /**
     * An activity-backed rule is needed because back and played reach into the activity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun wait(t: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty()
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /** The address the shown player plays, null without a player. */
    private fun played(): String? {
        // A PlayerView itself, else the first match found among a ViewGroup's children, searched
        // recursively.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        return find(rule.activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    @Test
    fun movieAndSeriesDetailsShowInfoRateAndPlay() {
        val p = PlaylistInfo(1, "Demo", "xtream", null, ProviderServer.base, "demo", "demo123")
        // Cleared before the content is set, so the browse screens fetch fresh rows.
        runBlocking { PlaylistLoader.clearCache() }
        rule.setContent { Portal(DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, listOf(p))) }
        rule.onNodeWithText("Movies").performClick()
        wait("Action"); rule.onNodeWithText("Action").performClick()
        wait("The Long Road")
        rule.onNodeWithText("The Long Road").performClick()
        // Info of get_vod_info, and the cast split from its "cast" field (no TMDB key).
        wait("Director: Sam Fields")
        // Year, genres, duration and score joined by bullets with two spaces on each side.
        rule.onNodeWithText("2019  •  Action, Thriller  •  01:42:00  •  ★ 7.4").assertExists()
        wait("Ann Lee"); wait("Tom Hart")
        // The stars are found by content description; the fourth sets a rating of 4.
        rule.onNodeWithContentDescription("4").performClick()
        wait("Your rating: 4/5")
        // The rating is stored under the playlist's source and the key movie:201, from the stream
        // id.
        assertEquals(4, UserData(rule.activity).rating(CatalogStore.source(p), "movie:201"))
        rule.onNodeWithText("Play").performClick()
        rule.waitUntil(20_000) { played()?.endsWith("/movie/demo/demo123/201.mp4") == true }
        // Backs out three screens so the Series tab is reachable again.
        back(); back(); back()

        rule.onNodeWithText("Series").performClick()
        wait("Drama"); rule.onNodeWithText("Drama").performClick()
        wait("City Lights")
        rule.onNodeWithText("City Lights").performClick()
        // Moving In shows while New Tenants stays hidden until Season 2 is picked.
        wait("Season 2")
        wait("Moving In")
        assertTrue(gone("New Tenants"))
        rule.onNodeWithText("Season 2").performClick()
        wait("New Tenants")
        assertTrue(gone("Moving In"))
        // Watch plays episode stream 3011.
        rule.onNodeWithText("Watch").performClick()
        rule.waitUntil(20_000) { played()?.endsWith("/series/demo/demo123/3011.mp4") == true }
    }

    @Test
    fun ratingKeyNeedsAStreamIdOrASeriesId() {
        // A movie key needs a numeric file name under /movie/; night-run gives null.
        assertEquals("movie:201", ratingKey("movie", "http://h/movie/u/p/201.mp4", ""))
        assertNull(ratingKey("movie", "http://h/films/night-run.mp4", ""))
        // A series key uses the series id, and a blank id gives null; live never has a key.
        assertEquals("series:301", ratingKey("series", "", "301"))
        assertNull(ratingKey("series", "", " "))
        assertNull(ratingKey("live", "http://h/live/u/p/101.ts", "1"))
    }
}
