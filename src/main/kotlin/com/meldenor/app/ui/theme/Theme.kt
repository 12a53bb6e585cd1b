/*
 * Wraps content in MaterialTheme with a dark colour scheme built from the app palette and the
 * shared `TopShapes`. The typography copies each of Material 3's fifteen default text styles and
 * changes only the font family to Cairo, so default sizes and weights are kept.
 */
package com.meldenor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/** The cinema look: black surfaces, white text, red accent, Cairo throughout. */
@Composable
fun TopCinemaTheme(content: @Composable () -> Unit) {
    // The default Typography supplies the sizes, weights and line heights that each style keeps.
    val base = Typography()
    // An extension lambda, so each style below is copied with only its font family changed.
    val cairoText: TextStyle.() -> TextStyle = { copy(fontFamily = Cairo) }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Red500,
            onPrimary = White,
            secondary = Red300,
            onSecondary = White,
            background = Ink900,
            onBackground = White,
            surface = Ink800,
            onSurface = White,
            surfaceVariant = Ink600,
            onSurfaceVariant = Ink100,
            outline = Ink400,
            error = Red300,
        ),
        shapes = TopShapes,
        typography = Typography(
            displayLarge = base.displayLarge.cairoText(),
            displayMedium = base.displayMedium.cairoText(),
            displaySmall = base.displaySmall.cairoText(),
            headlineLarge = base.headlineLarge.cairoText(),
            headlineMedium = base.headlineMedium.cairoText(),
            headlineSmall = base.headlineSmall.cairoText(),
            titleLarge = base.titleLarge.cairoText(),
            titleMedium = base.titleMedium.cairoText(),
            titleSmall = base.titleSmall.cairoText(),
            bodyLarge = base.bodyLarge.cairoText(),
            bodyMedium = base.bodyMedium.cairoText(),
            bodySmall = base.bodySmall.cairoText(),
            labelLarge = base.labelLarge.cairoText(),
            labelMedium = base.labelMedium.cairoText(),
            labelSmall = base.labelSmall.cairoText(),
        ),
        content = content,
    )
}
