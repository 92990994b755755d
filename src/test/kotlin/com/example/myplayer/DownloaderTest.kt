package com.example.myplayer

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** Settings → Downloader lists, downloads with progress, asks to install. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class DownloaderTest {
    @get:Rule
    val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After
    fun restore() { System.clearProperty("stubs.answer.downloads.example") }

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun downloaderListsDownloadsAndInstalls() {
        // start() returns the running server whose base the playlist uses.
        val demo = PlaylistInfo(1, "Demo", "xtream", null, ProviderServer.start().base, "demo", "demo123")
        rule.setContent { Portal(DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, listOf(demo))) }
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Downloader").performClick()
        waitFor("MiPlayer Lite")
        rule.onNodeWithText("MiPlayer Pro 2.5").assertExists()
        // The first row's Install starts the download.
        rule.onAllNodesWithText("Install")[0].performClick()
        // The row shows how far the download has got.
        val started = SemanticsMatcher("progress > 0") { (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f }
        rule.waitUntil(10_000) { rule.onAllNodes(started).fetchSemanticsNodes().isNotEmpty() }
        // Installs from this app are not allowed yet: its settings page opens and the user is told.
        waitFor("Allow installing apps from MiPlayer, come back and press Install.")
        val app = shadowOf(ctx as Application)
        // The first attempt opens the unknown-app-sources settings page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        val file = File(ctx.cacheDir, "downloads/miplayer-2.5.apk")
        // The saved file equals, byte for byte, the one the server serves.
        assertArrayEquals(File("stubs/downloads/miplayer-2.5.apk").readBytes(), file.readBytes())
        // Allowed now: the same file goes to the package installer through the FileProvider.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        rule.onAllNodesWithText("Install")[0].performClick()
        waitFor("Installer opened. Confirm the installation.")
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        // A content URI under the app's FileProvider authority, keeping the downloads path and
        // file name.
        assertEquals("content://com.example.myplayer.files/downloads/miplayer-2.5.apk", view.data.toString())
    }

    @Test
    fun listResolvesSkipsAndDeduplicatesAndFailuresAreTold() {
        // The answer is given as a status code, a space and the body.
        System.setProperty("stubs.answer.downloads.example", "200 " +
            """[{"url":"a.apk"},{"name":"No address"},{"name":"Again","url":"https://downloads.example/downloads/a.apk"},{"name":"B","url":"/b"}]""")
        // a.apk has no name, so it takes its file name and resolves against the list's downloads
        // folder. The entry without url is skipped, and Again repeats a.apk's address, so it is
        // dropped. /b resolves against the host.
        assertEquals(
            listOf(DlItem("a.apk", "https://downloads.example/downloads/a.apk"), DlItem("B", "https://downloads.example/b")),
            runBlocking { Downloader.list() },
        )
        System.clearProperty("stubs.answer.downloads.example")
        // With a leading blank and no scheme, the address still reaches the server, which answers
        // 404.
        val e = runCatching { runBlocking { Downloader.download(ctx, " downloads.example/downloads/missing.apk") {} } }.exceptionOrNull()
        assertEquals("HTTP 404", e?.message)
        // The downloads folder exists but holds no partial file.
        assertEquals(emptyList<String>(), File(ctx.cacheDir, "downloads").list()!!.toList())
    }
}
