/*
 * Builds a shared full-screen page for TV-remote navigation, with a heading, a white-outlined
 * content box and a row of pill buttons below. The tvFocus modifier tracks each element's own
 * focus state and draws a border only while that element is focused. IboPage measures the
 * available width once and passes a wide flag both to its own text sizing and to the caller's box
 * content. After the page first appears, a short delayed effect moves focus to the OK pill.
 */
package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Makes a box TV-remote focusable and clickable: it draws a visible border when focused. */
fun Modifier.tvFocus(
    shape: Shape,
    color: Color,
    onClick: () -> Unit,
): Modifier = composed {
    // composed gives each element that uses this modifier its own remembered focus flag, so two
    // pills never share state.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable, which is what makes the element focusable, so it
    // reports that target's focus; without clickable the flag would stay false.
    this.onFocusChanged { focused = it.isFocused }
        .border(2.dp, if (focused) color else Color.Transparent, shape)
        .clickable(onClick = onClick)
}

/**
 * Shared page layout:
 *  - heading at the top
 *  - a centered white-outlined box in the middle
 *  - an OK pill and an optional secondary button at the bottom
 */
@Composable
fun IboPage(
    heading: String,
    onOk: () -> Unit,
    secondary: String? = null,
    onSecondary: () -> Unit = {},
    box: @Composable (wide: Boolean) -> Unit,
) {
    // Focus the OK pill shortly after the page appears.
    val okFocus = remember { FocusRequester() }
    // The Unit key makes this run once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The wait gives the first layout time to attach okFocus to the OK pill before focus is
        // requested.
        delay(200)
        // runCatching swallows any exception from requestFocus, such as one thrown when the
        // requester is not attached, so the page still shows, just without initial focus.
        runCatching { okFocus.requestFocus() }
    }

    // The box corners are nearly square, while the 28dp pill radius is more than half the 54dp
    // button height, which fully rounds the pill ends.
    val boxShape = RoundedCornerShape(4.dp)
    val pillShape = RoundedCornerShape(28.dp)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Ibo.bg),
    ) {
        // For example, a 960dp-wide screen gives wide = true and a 22sp heading, while a 400dp
        // screen gives false and 16sp.
        val wide = maxWidth >= 640.dp

        // Scrollable column holding heading, box and buttons.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Heading
            Text(
                heading,
                color = Ibo.heading,
                fontSize = if (wide) 22.sp else 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 780.dp),
            )

            Spacer(Modifier.height(20.dp))

            // The white-outlined box
            Column(
                modifier = Modifier
                    .widthIn(max = 780.dp)
                    .fillMaxWidth()
                    .border(2.dp, Color.White, boxShape)
                    .padding(horizontal = 22.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The caller's content receives the same wide flag, so it can follow the heading's
                // sizing choice.
                box(wide)
            }

            Spacer(Modifier.height(22.dp))

            // Bottom buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Solid OK pill
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .height(54.dp)
                        .focusRequester(okFocus)
                        .clip(pillShape)
                        .background(Ibo.pill)
                        .tvFocus(pillShape, Color.White, onClick = onOk),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is not a fixed literal; it comes from tr("OK").
                    Text(tr("OK"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                }

                // When secondary is null, no second button is built and onSecondary is never
                // called.
                if (secondary != null) {
                    // This button has no fixed width, so its text plus 24dp padding on each side
                    // sets the size. The thin translucent border is always drawn, and tvFocus adds
                    // its 2dp white border on top while focused.
                    Box(
                        modifier = Modifier
                            .height(54.dp)
                            .clip(pillShape)
                            .border(1.dp, Color(0x99FFFFFF), pillShape)
                            .tvFocus(pillShape, Color.White, onClick = onSecondary)
                            .padding(horizontal = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(secondary, color = Color.White, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
