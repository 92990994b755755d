package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/** Episode names of the form "S1 E2 - Title"; group 1 is the season number. */
private val EpisodeName = Regex("""^S(\d+)\s*E(\d+)\s*-?\s*(.*)$""")

@Composable
fun SeriesDetailScreen(series: SeriesItem, playlist: PlaylistInfo?, source: String, onBack: () -> Unit, onPlay: (Channel) -> Unit) {
    val context = LocalContext.current
    val user = remember { UserData(context) }
    val key = remember(series.id) { ratingKey("series", "", series.id) }
    // Without a rating key the rating stays 0 and is never stored.
    var rating by remember(key) { mutableIntStateOf(if (key != null) user.rating(source, key) else 0) }
    val info by produceState<MediaInfo?>(null, series.id) { value = playlist?.let { PlaylistLoader.info(it, "series", series.id) } }
    // Cancellation is rethrown so that leaving the screen or changing series.id stops the load
    // instead of showing it as an error; any other failure, including having no playlist, becomes
    // Load.Err.
    val load by produceState<Load<List<CatalogEntry>>>(Load.Busy, series.id) {
        value = try { Load.Ok(PlaylistLoader.allEpisodes(playlist ?: error("Select a playlist first."), series)) }
        catch (e: CancellationException) { throw e } catch (e: Exception) { Load.Err(e.message ?: "Unable to load.") }
    }
    // Empty while loading or after an error.
    val episodes = (load as? Load.Ok)?.v ?: emptyList()
    val bySeason = remember(episodes) {
        val m = LinkedHashMap<Int, MutableList<CatalogEntry>>()
        for (e in episodes) {
            val hit = EpisodeName.find(e.name)
            // Names that don't match EpisodeName fall into season 0.
            val sn = hit?.groupValues?.get(1)?.toIntOrNull() ?: 0
            m.getOrPut(sn) { mutableListOf() }.add(e)
        }
        // Sorted ascending, so season 0 comes first; for example S2, S1 and an unnamed episode
        // give keys 0, 1, 2.
        m.toSortedMap()
    }
    var picked by rememberSaveable { mutableIntStateOf(-1) } // -1 = none; coerce to a valid season below
    // A saved pick that is no longer a season falls back to the lowest season, or 0 when there are
    // no episodes.
    val season = if (bySeason.containsKey(picked)) picked else bySeason.keys.firstOrNull() ?: 0
    val shown = bySeason[season] ?: emptyList()
    // Only resume entries whose url belongs to this series are kept; keyed on episodes so it is
    // recomputed once loading finishes.
    val resumes = remember(episodes) { user.resume(source, "series").filter { r -> episodes.any { it.url == r.url } } }
    val prog = remember(resumes) { resumes.associate { it.url to it.progress() } }
    // The first matching resume entry, in the order user.resume returns them, is the Continue
    // target.
    val cont = resumes.firstOrNull()?.channel()
    val firstPlay = cont ?: episodes.firstOrNull()?.channel()
    // Autofocus the primary action (Continue/Watch) once there is something to play.
    val playFocus = remember { FocusRequester() }
    // Keyed on a Boolean so focus is requested once when something becomes playable, not on every
    // change of firstPlay; the delay and runCatching cover a requester not yet attached, where
    // requestFocus throws.
    LaunchedEffect(firstPlay != null) {
        if (firstPlay != null) { delay(100); runCatching { playFocus.requestFocus() } }
    }

    DetailFrame(onBack) {
        // weight 1f so poster/content fill the remaining height.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            PosterColumn(series.cover, rating, key != null) { rating = it; if (key != null) user.setRating(source, key, it) }
            Spacer(Modifier.width(22.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Titles(series.name, info)
                Spacer(Modifier.height(12.dp))
                if (firstPlay != null) PlayButton(tr(if (resumes.isNotEmpty()) "Continue" else "Watch"), playFocus) { onPlay(firstPlay) }
                Spacer(Modifier.height(10.dp))
                Plot(info, 2)
                Spacer(Modifier.height(6.dp))
                CastRow("series", info, series.name)
                Spacer(Modifier.height(8.dp))
                when (val l = load) {
                    Load.Busy -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Mi.hot) }
                    is Load.Err -> Text(tr(l.m), color = Mi.error)
                    is Load.Ok -> {
                        // Season chips only when there is a real season number to pick.
                        if (bySeason.size > 1 || (bySeason.size == 1 && bySeason.keys.first() != 0)) {
                            LazyRow(contentPadding = PaddingValues(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(bySeason.keys.toList()) { sn ->
                                    val sel = sn == season
                                    Box(Modifier.height(34.dp).clip(RoundedCornerShape(17.dp))
                                        .background(if (sel) brush(Mi.primary) else Brush.linearGradient(listOf(Mi.glass, Mi.glass)))
                                        .clickable { picked = sn }.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                                        // Season 0 holds the episodes without a season number.
                                        Text(if (sn == 0) tr("Episodes") else "${tr("Season")} $sn", color = Mi.text1, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            // Episode ids must be unique within a season, since LazyColumn rejects
                            // duplicate keys.
                            items(shown, key = { it.id }) { e ->
                                EpisodeRow(e, prog[e.url]) { onPlay(e.channel()) }
                            }
                        }
                    }
                }
            }
        }
    }
}
