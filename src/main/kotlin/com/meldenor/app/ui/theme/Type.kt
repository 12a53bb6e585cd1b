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
