/*
 * Turns path strings into Compose vector icons: each val parses its string with a fresh
 * PathParser, converts the commands to nodes and adds them as the single filled path of an
 * ImageVector. Because they are properties of an object, all five are built together when AppIcons
 * is first touched, and then reused.
 */
package com.example.myplayer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Filled 24dp icons in white, built once from path data and shared across the app.
object AppIcons {
    /**
     * The arguments are name, width, height, viewport width and viewport height; a 24 by 24
     * viewport at 24dp means one path unit draws as one dp.
     */
    val LiveTv: ImageVector = ImageVector.Builder(
        "LiveTv", 24.dp, 24.dp, 24f, 24f
    ).addPath(PathParser().parsePathString("M21 6h-7.59l3.29-3.29L16 2l-4 4-4-4-.71.71L10.59 6H3c-1.1 0-2 .89-2 2v12c0 1.1.9 2 2 2h18c1.1 0 2-.9 2-2V8c0-1.11-.9-2-2-2zm0 14H3V8h18v12zM9 10v8l7-4z").toNodes(), fill = SolidColor(Color.White)
    ).build()

    val Movie: ImageVector = ImageVector.Builder(
        "Movie", 24.dp, 24.dp, 24f, 24f
    ).addPath(PathParser().parsePathString("M18 4l2 4h-3l-2-4h-2l2 4h-3l-2-4H8l2 4H7L5 4H4c-1.1 0-1.99.9-1.99 2L2 18c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V4h-4z").toNodes(), fill = SolidColor(Color.White)
    ).build()

    val PowerSettingsNew: ImageVector = ImageVector.Builder(
        "PowerSettingsNew", 24.dp, 24.dp, 24f, 24f
    ).addPath(PathParser().parsePathString("M13 3h-2v10h2V3zm4.83 2.17l-1.42 1.42C17.99 7.86 19 9.81 19 12c0 3.87-3.13 7-7 7s-7-3.13-7-7c0-2.19 1.01-4.14 2.58-5.42L6.17 5.17C4.23 6.82 3 9.26 3 12c0 4.97 4.03 9 9 9s9-4.03 9-9c0-2.74-1.23-5.18-3.17-6.83z").toNodes(), fill = SolidColor(Color.White)
    ).build()

    /**
     * Only a fill is given and the stroke keeps its default, so the arrows render from filled
     * areas alone.
     */
    val SwapHoriz: ImageVector = ImageVector.Builder(
        "SwapHoriz", 24.dp, 24.dp, 24f, 24f
    ).addPath(PathParser().parsePathString("M6.99 11L3 15l3.99 4v-3H14v-2H6.99v-3zM21 9l-3.99-4v3H10v2h7.01v3L21 9z").toNodes(), fill = SolidColor(Color.White)
    ).build()

    val VideoLibrary: ImageVector = ImageVector.Builder(
        "VideoLibrary", 24.dp, 24.dp, 24f, 24f
    ).addPath(PathParser().parsePathString("M4 6H2v14c0 1.1.9 2 2 2h14v-2H4V6zm16-4H8c-1.1 0-2 .9-2 2v12c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zm-8 12.5v-9l6 4.5-6 4.5z").toNodes(), fill = SolidColor(Color.White)
    ).build()
}
