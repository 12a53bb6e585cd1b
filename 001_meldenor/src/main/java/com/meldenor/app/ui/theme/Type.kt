package com.meldenor.app.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

// The font files under resources/font are copies of DejaVu Sans (it covers Arabic and Latin),
// named for the families the design asks for. Weights in between fall to the nearest file.

/** Arabic and Latin text: the app's default family. */
val Cairo = FontFamily(
    Font("font/Cairo-Regular.ttf", FontWeight.Normal),
    Font("font/Cairo-Bold.ttf", FontWeight.Bold),
)

/** Latin figures and labels: times, years, ratings, LTR inputs. */
val SpaceGrotesk = FontFamily(
    Font("font/SpaceGrotesk-Regular.ttf", FontWeight.Normal),
    Font("font/SpaceGrotesk-Bold.ttf", FontWeight.Bold),
)

/** Condensed display face: rank numerals and ASCII poster titles. */
val Anton = FontFamily(
    Font("font/Anton-Regular.ttf", FontWeight.Normal),
)

// The components spell the theme's names in lower case.
val cairo = Cairo
val spaceGrotesk = SpaceGrotesk
val anton = Anton
val white = White
val ink100 = Ink100
val ink200 = Ink200
val ink400 = Ink400
val ink600 = Ink600
val ink800 = Ink800
val ink900 = Ink900
val red500 = Red500
val redGlow = RedGlow
val whiteAlpha18 = WhiteAlpha18
