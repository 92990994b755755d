/*
 * Runs the Account screen under Robolectric in two situations. The first gives a licence status
 * straight to Portal. The second saves a status to the device cache, sets a system property that
 * the licence check reads, and starts the whole App. Each test waits for the Account tile, opens
 * it and checks the texts shown.
 */
package com.example.myplayer

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Account screen, first for an active device (behind the check), then with the licence site unreachable (the cached status). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp") // a TV screen: every Home tile and playlist card in view
class AccountTest {
    @get:Rule
    val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * System properties are global to the JVM, so the refusal is cleared to keep it out of later
     * tests.
     */
    @After
    fun restore() { System.clearProperty("stubs.licence.refusal") }

    private fun openAccount() {
        // The Home screen may still be loading, so this polls for up to 20 s before clicking.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Account").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Account").performClick()
    }

    @Test
    fun accountShowsTheActiveLicence() {
        val home = PlaylistInfo(7, "Home", "m3u", "http://127.0.0.1/a.m3u", null, null, null)
        rule.setContent { Portal(DeviceStatus("m", "KEY-42", "lifetime", null, true, listOf(home))) }
        openAccount()
        // The device id is read the same way the screen gets it, so the test doesn't hard-code a
        // value.
        rule.onNodeWithText(DeviceId.get(ctx)).assertExists()
        listOf("KEY-42", "Lifetime", "unlimited", "Active", "Connected").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun unreachableSiteShowsTheOfflineLine() {
        // The cached status has to be saved before App starts, because the offline line and its
        // values come from this cached copy.
        DeviceCache.save(ctx, DeviceStatus("m", "KEY-7", "yearly", "2099-01-01 00:00:00", true,
            listOf(PlaylistInfo(7, "Home", "m3u", "http://127.0.0.1/a.m3u", null, null, null))))
        // The value "down" turns on the refusal that the offline test expects.
        System.setProperty("stubs.licence.refusal", "down")
        rule.setContent { App() }
        openAccount()
        listOf("KEY-7", "Yearly", "2099-01-01 00:00:00", "Offline: licence site unreachable, last recent verification used.")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }
}
