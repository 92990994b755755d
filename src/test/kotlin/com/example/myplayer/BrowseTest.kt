/*
 * Drives Live TV, Movies and Series end to end against ProviderServer, and checks on-screen order
 * by comparing each node's top in root coordinates. It also unit-tests the rules under browsing:
 * list moves, size limits, resume thresholds, hidden and parental filtering, and paging. Steps in
 * the long test depend on each other, since later checks rely on the order, favourite and pin
 * saved earlier.
 */
package com.example.myplayer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** Live TV, Movies and Series browsing, and the rules under it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class BrowseTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so ProviderServer.base is read each time it is used.
     */
    private val xtream get() = PlaylistInfo(1, "Demo", "xtream", null, ProviderServer.base, "demo", "demo123")

    private fun wait(t: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * A smaller top means higher on screen, so a < b means a is shown above b.
     */
    private fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
    /**
     * The first node with the "Back" description is used, in case several are on screen.
     */
    private fun back() = rule.onAllNodesWithContentDescription("Back")[0].performClick()
    private fun gone(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty()

    @Test
    fun browseEachKindFavouriteMoveSearchAndPin() {
        // The loader cache is cleared so the catalogue comes fresh from ProviderServer.
        runBlocking { PlaylistLoader.clearCache() }
        val p = xtream
        rule.setContent { Portal(DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, listOf(p))) }
        rule.onNodeWithText("Live TV").performClick()
        // Lazy categories: the first real one (News) opens; the virtual ones come first.
        wait("Demo News")
        assertTrue(top("♥ Favorites") < top("🕘 Last Watched") && top("🕘 Last Watched") < top("News"))
        assertTrue(gone("▶ Continue Watching") && gone("Demo Sport"))
        assertTrue(top("Demo News") < top("Info 24"))
        // Move Info 24 to the top of News: the saved order comes back as the page's order.
        rule.onAllNodesWithContentDescription("Move")[1].performClick()
        rule.onNodeWithText("To top").performClick()
        wait("Order saved")
        rule.waitUntil(10_000) { top("Info 24") < top("Demo News") }
        rule.onNodeWithText("Done").performClick()
        // Favourite Demo News (now second), then it is the only one in Favorites.
        rule.onAllNodesWithContentDescription("Add to Favorites")[1].performClick()
        wait("♥ Demo News added to Favorites")
        rule.onNodeWithText("♥ Favorites").performClick()
        rule.waitUntil(10_000) { gone("Info 24") && !gone("Demo News") }
        // Holding a category pins it on top of the real ones.
        rule.onNodeWithText("Kids").performTouchInput { down(center); advanceEventTime(HOLD_MS + 200); up() }
        wait("Kids Toons")
        assertTrue(top("Kids") < top("News"))
        // The pin is saved per source and kind, which is why it shows again after going back.
        assertEquals(listOf("Kids"), UserData(ctx).categoryOrder(CatalogStore.source(p), "live"))

        back()
        rule.onNodeWithText("Movies").performClick()
        wait("The Long Road")
        assertTrue(rule.onAllNodesWithText("▶ Continue Watching").fetchSemanticsNodes().isNotEmpty())
        rule.onNode(hasSetTextAction()).performTextInput("night")
        rule.waitUntil(10_000) { gone("The Long Road") && !gone("Night Run") }
        back()
        rule.onNodeWithText("Series").performClick()
        wait("City Lights")
        rule.onNodeWithText("Sci-Fi").performClick()
        wait("Star Station")
        // Back on Live TV, BrowseMemory brings back the category the user left (Kids); a channel plays.
        back()
        rule.onNodeWithText("Live TV").performClick()
        wait("Kids Toons")
        rule.onNodeWithText("Kids Toons").performClick()
        // Playing is checked through the saved last-watched list, polled until its newest entry is
        // Kids Toons.
        rule.waitUntil(20_000) { UserData(ctx).lastWatched(CatalogStore.source(p), "live").firstOrNull()?.name == "Kids Toons" }
    }

    @Test
    fun movedByMovesOneStepOrToAnEndAndRefusesPastTheEnds() {
        val l = listOf("a", "b", "c")
        // movedBy returns null when no move is possible: UP on the first item, BOTTOM on the last,
        // or an item not in the list.
        assertEquals(listOf("b", "a", "c"), l.movedBy("a", MoveOp.DOWN))
        assertEquals(listOf("c", "a", "b"), l.movedBy("c", MoveOp.TOP))
        assertEquals(listOf("b", "c", "a"), l.movedBy("a", MoveOp.BOTTOM))
        assertNull(l.movedBy("a", MoveOp.UP))
        assertNull(l.movedBy("c", MoveOp.BOTTOM))
        assertNull(l.movedBy("x", MoveOp.DOWN))
    }

    @Test
    fun userListsKeepTheNewestFirstUpToTheirLimits() {
        val u = UserData(ctx)
        fun item(i: Int) = SavedItem("n$i", "g", null, "http://h/$i.mp4", position = 60_000, duration = 600_000)
        // After 505 distinct favourites only 500 are kept, newest first, so item 504 heads the
        // list.
        repeat(505) { u.toggleFavorite("s", item(it)) }
        assertEquals(500, u.favorites("s").size)
        assertEquals("http://h/504.mp4", u.favorites("s").first().url)
        // Toggling item 504 again returns false as it leaves the list. That puts 503 first, so
        // moving it down gives index 1.
        assertFalse(u.toggleFavorite("s", item(504)))
        assertEquals(1, u.moveFavorite("s", "http://h/503.mp4", MoveOp.DOWN))
        assertEquals(-1, u.moveFavorite("s", "http://h/nope", MoveOp.UP))
        // Each list has its own limit: resume keeps 40 of 45, and live last-watched keeps 60 of
        // 65.
        repeat(45) { u.saveResume("s", "movie", item(it)); u.addLastWatched("s", "movie", item(it)) }
        repeat(65) { u.addLastWatched("s", "live", item(it)) }
        assertEquals(40, u.resume("s", "movie").size)
        assertEquals(60, u.lastWatched("s", "live").size)
        // Last-watched entries are stored with position 0 even when the item came with 60 000.
        assertEquals(0L, u.lastWatched("s", "movie").first().position)
        u.setChannelOrder("s", "News", (1..700).map { "u$it" })
        assertEquals(MAX_CHANNEL_ORDER, u.channelOrder("s", "News").size)
        // Series entries carry the series name before the episode's.
        u.saveResume("s", "series", SavedItem("E1", "City Lights", null, "http://h/3011.mp4", position = 20_000, duration = 600_000))
        assertEquals("City Lights · E1", u.resume("s", "series").first().name)
    }

    @Test
    fun resumeIsFinishedAt93PercentOrUnder45SecondsLeft() {
        val u = UserData(ctx)
        fun save(pos: Long, dur: Long) = u.saveResume("r", "movie", SavedItem("m", "g", null, "http://h/m.mp4", position = pos, duration = dur))
        fun kept() = u.resumeItem("r", "movie", "http://h/m.mp4")?.position
        // Worked thresholds: 558 000 of 600 000 is exactly 93 % and is finished. With 300 000, 255
        // 001 leaves 44 999 ms, under 45 s, so it is finished, while 255 000 leaves exactly 45 000
        // ms and is kept.
        save(9_000, 600_000); assertNull(kept())                 // under 10 s: not recorded
        save(100_000, 600_000); assertEquals(100_000L, kept())
        save(558_000, 600_000); assertNull(kept())               // 93 %: finished, removed
        save(100_000, 300_000); save(255_001, 300_000); assertNull(kept())   // under 45 s left
        save(100_000, 300_000); save(255_000, 300_000); assertEquals(255_000L, kept())
        save(5_000_000, 0); assertEquals(5_000_000L, kept())     // unknown duration never finishes
    }

    @Test
    fun hiddenCategoriesAndTheParentalFilterLeaveRowsOut() {
        val prefs = AppPrefs(ctx)
        fun e(name: String, group: String) = CatalogEntry(1, name, group, null, "http://h/1.ts", "")
        // Hidden groups are per kind: Sports is hidden for live only.
        prefs.setHidden("live", setOf("Sports"))
        assertTrue(prefs.hides("live", e("Demo Sport", "Sports")))
        assertFalse(prefs.hides("movie", e("Demo Sport", "Sports")))
        assertFalse(prefs.hides("live", e("Late XXX Show", "News")))
        // The parental filter checks both the entry name (XXX) and the group (Adults 18 +).
        prefs.parental = true
        assertTrue(prefs.hides("live", e("Late XXX Show", "News")))
        assertTrue(prefs.hides("live", e("Film", "Adults 18 +")))
        assertFalse(prefs.hides("live", e("Demo News", "News")))
        // Lists kept by the user are paged and searched like the catalogue.
        val many = (1..250).map { e("Item $it", "G") }
        // Page 2 of 250 items holds items 200–249 with total 250, so pages are 0-based and hold
        // 100 items each.
        assertEquals(CatalogPage(many.subList(200, 250), 250), savedPage(many, "", 2))
        // " item 25", with a leading space and in lower case, still finds Item 25 and Item 250 but
        // not Item 125.
        assertEquals(listOf("Item 25", "Item 250"), savedPage(many, " item 25", 0).items.map { it.name })
    }
}
