/*
 * Builds the full-screen detail pages for a single movie and for a TV series, both wrapped in
 * DetailFrame, which handles back navigation. Each page puts a poster with an optional star rating
 * on the left and the titles, play button, plot and cast on the right. The rating is read from and
 * written to UserData under the key from ratingKey, scoped by source. MediaInfo and the cast
 * arrive asynchronously through produceState, so every section must cope with null or empty data
 * until loading finishes. The series page also loads all episodes, groups them into seasons with
 * EpisodeName, and lists the chosen season's EpisodeRows with resume progress bars.
 */
package com.example.myplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Regex
import kotlinx.coroutines.delay

/** Matches episode titles like "S1 E2 - Name": season, episode and the remaining name. */
private val EpisodeName = Regex("^S(\\d+)\\s*E(\\d+)\\s*-?\\s*(.*)$")

/** Key of a title in the local rating store: movies are keyed by their stream id,
 *  series by the series id. Returns null for a series without its id or an unknown kind,
 *  so such a title simply can't be rated. */
fun ratingKey(kind: String, url: String, seriesId: String): String? = when (kind) {
    "movie" -> Epg.streamId(url)?.let { "movie:$it" }
    "series" -> seriesId.takeIf { it.isNotBlank() }?.let { "series:$it" }
    else -> null
}

/**
 * A five-star rating row. Each star is a [tvClickable] focusable button, so on TV you move
 * left/right to a star and press Select — which sets the rating (tap the current one again to clear).
 */
@Composable
fun StarRating(value: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The stars show the same rating they set. With value 3, stars 1–3 are filled; pressing star 3
    // sends 0 (clears), and pressing star 4 sends 4.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        for (s in 1..5) {
            val filled = s <= value
            val shape = CircleShape
            // The padding comes after tvClickable in the modifier chain, so the whole 34dp circle
            // is the pressable area while the glyph is drawn 4dp inside it.
            Icon(
                if (filled) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = "$s",
                tint = if (filled) Gold else Mi.muted,
                modifier = Modifier.size(34.dp).clip(shape)
                    .tvClickable(shape) { onChange(if (value == s) 0 else s) }.padding(4.dp),
            )
        }
    }
}

/** A prominent "Play" action button that can be focused through [focus]. */
@Composable
private fun PlayButton(label: String, focus: FocusRequester, onClick: () -> Unit) {
    // The focusRequester is the first modifier, so the caller's requester focuses this whole row;
    // both detail screens request focus on it shortly after composition.
    val shape = RoundedCornerShape(26.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        modifier = Modifier.focusRequester(focus)
            .clip(shape).background(Mi.tileHot)
            .tvClickable(shape, onClick).padding(horizontal = 24.dp, vertical = 10.dp),
    ) {
        Icon(Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Colour of filled stars; empty stars use the muted tint.
 */
private val Gold = Color(0xFFFFC107)

/**
 * Shared page shell. Content runs in ColumnScope, so callers can use weight(1f) to take whatever
 * height is left below the back arrow.
 */
@Composable
private fun DetailFrame(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back and the on-screen arrow go through the same onBack, so both leave the page the
    // same way.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Mi.bg)
            .padding(horizontal = 18.dp, vertical = 8.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, tr("Back"), tint = Mi.text, modifier = Modifier.size(28.dp))
        }
        content()
    }
}

/** Poster with a 5-star rating line under it, shown only when [canRate]. */
@Composable
private fun PosterColumn(poster: String?, rating: Int, canRate: Boolean, onRate: (Int) -> Unit) {
    // The width is fixed at 190dp, and aspect ratio 0.68 makes the poster about 190 / 0.68 ≈ 279dp
    // tall.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier.width(190.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.68f)
                .clip(shape)
                .background(Mi.panel)
                .border(1.dp, Mi.line, shape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The decode size is fixed at 380×560 px, roughly twice the box's dp size, whatever
            // the screen. Crop fills the box and trims the overflow.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(cleanImageUrl(poster))
                    .size(380, 560)
                    .crossfade(false)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Callers pass canRate = (key != null), so titles that ratingKey cannot key get a bare
        // poster with no stars.
        if (canRate) {
            Spacer(Modifier.height(10.dp))
            StarRating(value = rating, onChange = onRate)
            // A rating of 0 means unrated and shows the prompt instead of "n/5".
            Text(
                if (rating > 0) "${tr("Your rating")}: $rating/5" else tr("Tap a star to rate"),
                color = Mi.muted, fontSize = 11.sp, maxLines = 1,
            )
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // A blank value hides the whole row, label included.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(tr(label), color = Mi.muted, fontSize = 14.sp, modifier = Modifier.width(90.dp))
        Text(value, color = Mi.hot, fontSize = 14.sp)
    }
}

@Composable
private fun Titles(title: String, info: MediaInfo?) {
    // Long titles wrap to two lines and then end in an ellipsis.
    Text(
        text = title,
        color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis, maxLines = 2,
    )
    // Blank parts are left out of the meta line
    val meta = buildList {
        info?.year?.takeIf { it.isNotBlank() }?.let { add(it) }
        info?.genre?.takeIf { it.isNotBlank() }?.let { add(it) }
        info?.duration?.takeIf { it.isNotBlank() }?.let { add(it) }
        // A rating of "0" counts as no rating. Example: year "2020", empty genre, duration "1h
        // 50m", rating "7.2" gives "2020  •  1h 50m  •  ★ 7.2".
        info?.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { add("\u2605 $it") }
    }
    // When every part is blank, no meta line is drawn.
    if (meta.isNotEmpty()) {
        Text(
            meta.joinToString("  \u2022  "),
            color = Mi.muted, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

@Composable
private fun Plot(info: MediaInfo?, maxLines: Int) {
    // While info is null (still loading, or nothing to load), nothing is drawn. The "No
    // description" placeholder only appears once info exists with a blank plot.
    if (info == null) return
    Text(
        info.plot.ifBlank { tr("No description available.") },
        color = Color(0xFFF0D5DA), fontSize = 14.sp, lineHeight = 20.sp,
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
    // The director line is added only when a director is known.
    if (info.director.isNotBlank()) {
        Text(
            tr("Director: %s", info.director),
            color = Mi.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

@Composable
private fun CastRow(kind: String, info: MediaInfo?, title: String) {
    // The loader runs in produceState's coroutine. A change of info or title cancels it and starts
    // again, so the null-to-loaded change of info triggers the real cast lookup.
    val cast by produceState<List<CastMember>>(emptyList(), info, title) {
        value = if (info == null) emptyList() else Cast.load(kind, info, title)
    }
    // An empty list hides the whole section, header included, both while loading and when no cast
    // is found.
    if (cast.isEmpty()) return
    Column {
        Text(tr("Cast"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(cast) { CastCard(it) }
        }
    }
}

// Up to two upper-case initials from the words of a name.
private fun initials(name: String) = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }

// One cast member: a circular avatar (initials, covered by the photo if there is one), the name and the character.
@Composable
private fun CastCard(member: CastMember) {
    // Each card is 74dp wide, so names wrap to at most two centred lines under the 54dp avatar.
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = Modifier
            .width(74.dp)
            .clip(shape)
            .tvClickable(shape) {}
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(Mi.panelHi)
                .border(1.dp, Mi.line, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Box stacks children in order, so the photo, when present, draws over the initials.
            // The initials stay visible until an image is drawn. Example: "Tom  Hanks Jr" gives
            // "TH".
            Text(initials(member.name), color = Mi.muted, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            member.photo?.let { url ->
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(cleanImageUrl(url))
                        .size(120, 120)
                        .crossfade(false)
                        .build(),
                    contentDescription = member.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Text(
            member.name,
            modifier = Modifier.padding(top = 3.dp),
            color = Color.White,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The character line is skipped when blank, so cards without a role are shorter.
        if (member.character.isNotBlank()) {
            Text(
                member.character,
                color = Mi.muted,
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Detail page of a single movie: poster with rating, titles, play/resume button, plot and cast.
@Composable
fun MovieDetailScreen(
    movie: Channel,
    playlist: PlaylistInfo?,
    source: String,
    onBack: () -> Unit,
    onPlay: (Channel) -> Unit,
) {
    val ctx = LocalContext.current
    // One UserData is created per screen instance and reused for rating and resume lookups.
    val user = remember { UserData(ctx) }
    // ratingKey yields "movie:<streamId>", or null when the URL has no stream id; null turns
    // rating off for this movie.
    val key = remember(movie.url) { ratingKey("movie", movie.url, "") }
    // remember(key) reloads the stored rating whenever the key changes. An unratable movie shows
    // 0.
    var rating by remember(key) { mutableIntStateOf(if (key != null) user.rating(source, key) else 0) }
    // Info starts as null and stays null when there is no playlist or no stream id. Titles, Plot
    // and CastRow all accept null.
    val info by produceState<MediaInfo?>(null, movie.url) {
        value = if (playlist == null) null else Epg.streamId(movie.url)?.let { PlaylistLoader.info(playlist, "movie", it) }
    }
    // This is computed once per URL from the stored resume position. Any position above 0 switches
    // the label to "Resume".
    val resuming = remember(movie.url) { (user.resumeItem(source, "movie", movie.url)?.position ?: 0L) > 0L }
    val playFocus = remember { FocusRequester() }
    // The 100ms delay lets the button attach first. requestFocus throws if the requester is not
    // yet attached to a node, and runCatching ignores that.
    LaunchedEffect(Unit) { delay(100); runCatching { playFocus.requestFocus() } }

    DetailFrame(onBack) {
        // weight(1f) gives the row all height below the back arrow. The right column then scrolls
        // when the plot and cast overflow.
        Row(modifier = Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
            // Local state changes first so the stars redraw at once, and the value is then stored.
            // A value of 0 stores the cleared rating.
            PosterColumn(movie.logo, rating, key != null, onRate = { rating = it; if (key != null) user.setRating(source, key, it) })
            Spacer(Modifier.width(22.dp))
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                Titles(movie.name, info)
                Spacer(Modifier.height(14.dp))
                PlayButton(tr(if (resuming) "Resume" else "Play"), playFocus) { onPlay(movie) }
                Spacer(Modifier.height(14.dp))
                Plot(info, 8)
                Spacer(Modifier.height(12.dp))
                CastRow("movie", info, movie.name)
            }
        }
    }
}

// ── Shared layout ──

val Backdrop = Color(0xFF06080F)

/** A solid Brush of one colour. */
private fun brush(c: Color): Brush = SolidColor(c)

/**
 * Series detail page. It shows info and rating like the movie page, plus a continue/watch action
 * and an episode list split into season chips.
 */
@Composable
fun SeriesDetailScreen(series: SeriesItem, playlist: PlaylistInfo?, source: String, onBack: () -> Unit, onPlay: (Channel) -> Unit) {
    val context = LocalContext.current
    val user = remember { UserData(context) }
    val key = remember(series.id) { ratingKey("series", "", series.id) }
    var rating by remember(key) { mutableIntStateOf(if (key != null) user.rating(source, key) else 0) }
    // Info is keyed on series.id only, and stays null when there is no playlist.
    val info by produceState<MediaInfo?>(null, series.id) { value = playlist?.let { PlaylistLoader.info(it, "series", series.id) } }
    // The state starts Busy. A missing playlist raises an error whose message becomes Load.Err.
    // CancellationException is rethrown so leaving the page cancels the load instead of showing an
    // error; a null message falls back to "Unable to load.".
    val load by produceState<Load<List<CatalogEntry>>>(Load.Busy, series.id) {
        value = try { Load.Ok(PlaylistLoader.allEpisodes(playlist ?: error("Select a playlist first."), series)) }
        catch (e: CancellationException) { throw e } catch (e: Exception) { Load.Err(e.message ?: "Unable to load.") }
    }
    // The list is empty while loading or after a failure, which leaves seasons, resumes and
    // firstPlay empty too.
    val episodes = (load as? Load.Ok)?.v ?: emptyList()
    // Grouping example: "S2 E5 - Foo" goes to season 2, while "Pilot" does not match and goes to
    // season 0. toSortedMap orders seasons ascending, so season 0 comes first.
    val bySeason = remember(episodes) {
        val m = LinkedHashMap<Int, MutableList<CatalogEntry>>()
        for (e in episodes) {
            val hit = EpisodeName.find(e.name)
            val sn = hit?.groupValues?.get(1)?.toIntOrNull() ?: 0
            m.getOrPut(sn) { mutableListOf() }.add(e)
        }
        m.toSortedMap()
    }
    // The choice survives configuration changes through rememberSaveable.
    var picked by rememberSaveable { mutableIntStateOf(-1) } // -1 = none; coerce to a valid season below
    // If the saved pick is not a present season (for example -1), the lowest season is used. With
    // keys {1,2} and picked -1, season is 1; with no episodes, season is 0 and shown is empty.
    val season = if (bySeason.containsKey(picked)) picked else bySeason.keys.firstOrNull() ?: 0
    val shown = bySeason[season] ?: emptyList()
    // Stored series resumes are kept only when their URL belongs to this series. This is
    // recomputed once the episodes load.
    val resumes = remember(episodes) { user.resume(source, "series").filter { r -> episodes.any { it.url == r.url } } }
    // Maps each resumed episode URL to its progress, which EpisodeRow draws as a bar.
    val prog = remember(resumes) { resumes.associate { it.url to it.progress() } }
    val cont = resumes.firstOrNull()?.channel()
    // The first matching resume entry wins. Otherwise it is the first episode in load order, not
    // the first of the selected season.
    val firstPlay = cont ?: episodes.firstOrNull()?.channel()
    // Autofocus the primary action (Continue/Watch) once there is something to play.
    val playFocus = remember { FocusRequester() }
    // The effect is keyed on whether there is something to play, so it fires once when episodes
    // arrive, not on each change of firstPlay.
    LaunchedEffect(firstPlay != null) {
        if (firstPlay != null) { delay(100); runCatching { playFocus.requestFocus() } }
    }

    DetailFrame(onBack) {
        // weight 1f so poster/content fill the remaining height.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // Rating works the same way as on the movie page, keyed by "series:<id>".
            PosterColumn(series.cover, rating, key != null) { rating = it; if (key != null) user.setRating(source, key, it) }
            Spacer(Modifier.width(22.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Titles(series.name, info)
                Spacer(Modifier.height(12.dp))
                // With nothing to play, the button is omitted. "Continue" appears when this series
                // has any resume entry.
                if (firstPlay != null) PlayButton(tr(if (resumes.isNotEmpty()) "Continue" else "Watch"), playFocus) { onPlay(firstPlay) }
                Spacer(Modifier.height(10.dp))
                // The plot is capped at two lines to leave height for the episode list.
                Plot(info, 2)
                Spacer(Modifier.height(6.dp))
                CastRow("series", info, series.name)
                Spacer(Modifier.height(8.dp))
                // Busy shows a spinner in the remaining height, Err shows the message, and Ok
                // shows the chips and list.
                when (val l = load) {
                    Load.Busy -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Mi.hot) }
                    is Load.Err -> Text(tr(l.m), color = Mi.error)
                    is Load.Ok -> {
                        // Season chips only when there is a real season number to pick.
                        if (bySeason.size > 1 || (bySeason.size == 1 && bySeason.keys.first() != 0)) {
                            // Example: a lone season 0 (no parsable numbers) gets no chips; a lone
                            // season 1 still gets a chip.
                            LazyRow(contentPadding = PaddingValues(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(bySeason.keys.toList()) { sn ->
                                    val sel = sn == season
                                    // The selected chip is a solid brush. Others use a two-stop
                                    // gradient of one colour, which draws as a flat fill. Tapping
                                    // sets picked, which changes season and shown on the next
                                    // recomposition.
                                    Box(Modifier.height(34.dp).clip(RoundedCornerShape(17.dp))
                                        .background(if (sel) brush(Mi.primary) else Brush.linearGradient(listOf(Mi.glass, Mi.glass)))
                                        .clickable { picked = sn }.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                                        // Season 0 holds unparsed names and is labelled
                                        // "Episodes".
                                        Text(if (sn == 0) tr("Episodes") else "${tr("Season")} $sn", color = Mi.text1, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                        // Items are keyed by episode id, so ids must be unique within a season;
                        // LazyColumn rejects duplicate keys.
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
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

/**
 * One tappable episode line: number, name and play icon, with an optional progress bar underneath.
 */
@Composable
private fun EpisodeRow(e: CatalogEntry, progress: Float?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // The same pattern as the season grouping. Example: "S1 E02 - Pilot" gives "E02" and "Pilot";
    // "Bonus" does not match, so it shows an empty number and the full name.
    val m = EpisodeName.find(e.name)
    Column(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(shape)
            .background(Mi.panel)
            .tvClickable(shape, onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m?.groupValues?.get(2)?.let { "E$it" } ?: "", Modifier.width(44.dp),
                color = Mi.hot, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // When the name part after the dash is blank, the full entry name is shown instead.
            Text(m?.groupValues?.get(3)?.takeIf { it.isNotBlank() } ?: e.name, Modifier.weight(1f),
                color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Filled.PlayArrow, null, Modifier.size(22.dp), tint = Mi.hot)
        }
        // Episodes without a resume entry get null and show no bar; a progress of 0 is hidden too.
        if (progress != null && progress > 0f) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().padding(top = 5.dp).height(2.dp),
                color = Mi.crimson, trackColor = Mi.line
            )
        }
    }
}
