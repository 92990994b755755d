/*
 * Checks the licence client and its cache: Api.device against the LicenseSite server,
 * DeviceCache's 72-hour window and its expiry rule, and how App's start screen behaves when the
 * site cannot be reached. A system property sets how the site refuses, and restore clears it after
 * each test. failure runs Api.device and returns the thrown message, or null when the call
 * succeeds.
 */
package com.example.myplayer

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenseSite

/** The rules of the licence check: the site's answers, the 72 h cache, and the start's branches. */
@RunWith(RobolectricTestRunner::class)
class LicenceRulesTest {
    @get:Rule
    val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After
    fun restore() { System.clearProperty("stubs.licence.refusal") }

    /** Makes the licence stand-in refuse another way: "down", "html" or "notok". */
    private fun site(refusal: String) { System.setProperty("stubs.licence.refusal", refusal) }

    private fun failure(): String? = runCatching { runBlocking { Api.device("aa:bb:cc:dd:ee:ff") } }.exceptionOrNull()?.message

    @Test
    fun deviceParsesStatusAndRejectsBadAnswers() {
        val st = runBlocking { Api.device("aa:bb:cc:dd:ee:ff") }
        // The key equals the one LicenseSite derives from the same MAC.
        assertEquals(LicenseSite.deviceKey("aa:bb:cc:dd:ee:ff"), st.deviceKey)
        // The default answer is an inactive device with a past expiry and no playlists.
        assertFalse(st.active)
        assertEquals("2020-01-01 00:00:00", st.expiresAt)
        assertTrue(st.playlists.isEmpty())
        site("html")
        // Each refusal has its own message: a non-JSON body, a JSON answer that is not ok, and
        // HTTP 500.
        assertEquals("Le serveur ne renvoie pas du JSON valide.", failure())
        site("notok")
        assertEquals("Erreur du serveur de licence.", failure())
        site("down")
        assertTrue(failure()!!.contains("HTTP 500"))
    }

    @Test
    fun cacheKeepsSeventyTwoHoursAndExpiresDatedLicences() {
        // A yearly licence long past its expiry, saved with active set to true.
        val st = DeviceStatus("m", "k", "yearly", "2000-01-01 00:00:00", true, emptyList())
        DeviceCache.save(ctx, st)
        // load checks the expiry again and overrides the saved flag.
        assertFalse("a dated licence past its expiry is inactive", DeviceCache.load(ctx)!!.active)
        DeviceCache.save(ctx, st.copy(licenseType = "lifetime"))
        // A lifetime licence ignores its expiry date.
        assertTrue(DeviceCache.load(ctx)!!.active)
        val prefs = ctx.getSharedPreferences("device-cache", Context.MODE_PRIVATE)
        // The saved JSON keeps its save time in at; 73 h back is past the 72 h window, so load
        // returns null.
        val old = org.json.JSONObject(prefs.getString("status", null)!!)
            .put("at", System.currentTimeMillis() - 73L * 3600 * 1000)
        prefs.edit().putString("status", old.toString()).commit()
        assertNull(DeviceCache.load(ctx))
    }

    @Test
    fun unreachableSiteUsesRecentCacheElseShowsErrorWithRetry() {
        site("down")
        rule.setContent { App() }
        // With the site down and no cache, the start shows the error and Retry.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("HTTP 500", substring = true).assertExists()
        val home = PlaylistInfo(1, "Home", "m3u", "http://127.0.0.1:9/a.m3u", null, null, null)
        // A cache saved while the error is showing is used on Retry, with the site still down, and
        // the portal appears.
        DeviceCache.save(ctx, DeviceStatus("m", "k", "lifetime", null, true, listOf(home)))
        rule.onNodeWithText("Retry").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Reload Portal").fetchSemanticsNodes().isNotEmpty() }
    }
}
