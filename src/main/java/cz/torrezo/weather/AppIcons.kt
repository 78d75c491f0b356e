/*
 * Builds each icon once, when the object is first used, from path-data strings. Outlined icons go
 * through stroke with the shared UI value and any number of subpaths; solid ones go through
 * filled. The star reuses one outline string for both its outlined and solid forms. Play and pause
 * are the only other filled icons.
 */
package cz.torrezo.weather

import androidx.compose.ui.graphics.vector.ImageVector

/** System icons, written out as stroked or filled vector paths. */
object AppIcons {
    /**
     * Every stroke call here passes this value, so changing it alters all outlined icons together;
     * filled icons do not take it.
     */
    private const val UI = 1.75f

    /**
     * A full circle of radius 8 drawn as two half-arcs, since a single arc whose end equals its
     * start draws nothing, then a short handle line.
     */
    val search: ImageVector = stroke("search", UI,
        "M19 11a8 8 0 1 1-16 0a8 8 0 1 1 16 0",
        "m21 21-4.3-4.3")
    val close: ImageVector = stroke("close", UI,
        "M18 6 6 18", "m6 6 12 12")
    val check: ImageVector = stroke("check", UI,
        "M20 6 9 17l-5-5")
    val back: ImageVector = stroke("back", UI,
        "m12 19-7-7 7-7", "M19 12H5")
    /**
     * Two horizontal lines, each meeting a circle of radius 3, offset like a pair of sliders.
     */
    val settings: ImageVector = stroke("settings", UI,
        "M20 7h-9", "M14 17H5",
        "M20 17a3 3 0 1 1-6 0a3 3 0 1 1 6 0",
        "M10 7a3 3 0 1 1-6 0a3 3 0 1 1 6 0")
    // Two circular arrows.
    val refresh: ImageVector = stroke("refresh", UI,
        "M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8",
        "M21 3v5h-5",
        "M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16",
        "M8 16H3v5")
    val chevronDown: ImageVector = stroke("chevron-down", UI,
        "m6 9 6 6 6-6")
    val mapPin: ImageVector = stroke("map-pin", UI,
        "M20 10c0 4.99-5.54 10.19-7.4 11.8a1 1 0 0 1-1.2 0C9.54 20.19 4 14.99 4 10a8 8 0 0 1 16 0",
        "M15 10a3 3 0 1 1-6 0a3 3 0 1 1 6 0")
    val locate: ImageVector = stroke("locate", UI,
        // A target: crosshairs, outer ring, inner circle.
        "M2 12h3", "M19 12h3", "M12 2v3", "M12 19v3",
        "M19 12a7 7 0 1 1-14 0a7 7 0 1 1 14 0",
        "M15 12a3 3 0 1 1-6 0a3 3 0 1 1 6 0")
    val radar: ImageVector = stroke("radar", UI,
        "M19.07 4.93A10 10 0 0 0 6.99 3.34",
        "M4 6h.01",
        "M2.29 9.62A10 10 0 1 0 21.31 8.35",
        "M16.24 7.76A6 6 0 1 0 8.23 16.67",
        "M12 18h.01",
        "M17.99 11.66A6 6 0 0 1 15.77 16.67",
        "M14 12a2 2 0 1 1-4 0a2 2 0 1 1 4 0",
        "m13.41 10.59 5.66-5.66")
    val trash: ImageVector = stroke("trash", UI,
        "M3 6h18",
        "M19 6v14c0 1-1 2-2 2H7c-1 0-2-1-2-2V6",
        "M8 6V4c0-1 1-2 2-2h4c1 0 2 1 2 2v2")
    /**
     * Shared by star and starFilled so both forms trace exactly the same outline.
     */
    private const val STAR = "M12 2l3.09 6.26L22 9.27l-5 4.87 1.18 6.88L12 17.77l-6.18 3.25L7 14.14 2 9.27l6.91-1.01L12 2z"
    val star: ImageVector = stroke("star", UI, STAR)
    val starFilled: ImageVector = filled("star-filled", STAR)
    val plus: ImageVector = stroke("plus", UI,
        "M5 12h14", "M12 5v14")
    // Two opposed arrows, left and right.
    val swap: ImageVector = stroke("swap", UI,
        "M8 3 4 7l4 4", "M4 7h16", "m16 21 4-4-4-4", "M20 17H4")
    // Play and pause buttons: filled, not stroked.
    val play: ImageVector = filled("play", "M7 4.5v15a.8.8 0 0 0 1.2.7l12-7.5a.8.8 0 0 0 0-1.4l-12-7.5A.8.8 0 0 0 7 4.5z")
    val pause: ImageVector = filled("pause", "M7 4.5h3v15H7z", "M14 4.5h3v15h-3z")
}
