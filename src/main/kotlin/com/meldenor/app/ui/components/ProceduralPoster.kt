package com.meldenor.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldenor.app.data.models.PosterRef
import com.meldenor.app.ui.theme.Anton
import com.meldenor.app.ui.theme.Cairo

/**
 * Placeholder poster card: gradient backdrop + a radial accent and bottom
 * vignette drawn on a Canvas + an optional centered title block.
 */
@Composable
fun ProceduralPoster(
    ref: PosterRef,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 6.dp,
    showTitle: Boolean = true,
) {
    // Indices 0 to 2 of gradient are read with no size check, so a ref with fewer than three
    // colours throws when composed.
    val c1 = Color(ref.gradient[0])
    val c2 = Color(ref.gradient[1])
    val c3 = Color(ref.gradient[2])
    // Clipping comes before background, so both the gradient and the Canvas layers stay inside the
    // rounded corners. On a 200 px tall card, c1 blends into c2 over the top 120 px, and c2 into
    // c3 over the last 80 px.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                Brush.verticalGradient(
                    0.0f to c1,
                    0.6f to c2,
                    1.0f to c3,
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // As the first child, the Canvas paints over the background but under the title. On a 100
        // × 150 card the accent is centred at (50, 45) with a radius of 105.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Subtle radial accent in the upper third of the poster.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(c1.copy(alpha = 0.55f), Color.Transparent),
                    center = Offset(size.width / 2f, size.height * 0.30f),
                    radius = size.maxDimension * 0.7f,
                ),
            )
            // Darkening vignette over the lower half.
            drawRect(
                brush = Brush.verticalGradient(
                    0.5f to Color.Transparent,
                    1.0f to Color.Black.copy(alpha = 0.7f),
                ),
            )
        }
        if (showTitle) {
            // align(Center) overrides the Box's TopStart default for the title only.
            PosterTitle(ref, Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun PosterTitle(
    ref: PosterRef,
    modifier: Modifier = Modifier,
) {
    // Full width with 6 dp side padding gives both lines a bounded width, so long titles wrap and
    // stay centred.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The first line is larger, more opaque and more tightly spaced than the second; both
        // lines share weight W900.
        Text(
            text = ref.titleLine1,
            color = Color.White.copy(alpha = 0.95f),
            fontFamily = familyFor(ref.titleLine1),
            fontWeight = FontWeight.W900,
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = TextStyle(letterSpacing = (-1).sp),
        )
        Text(
            text = ref.titleLine2,
            color = Color.White.copy(alpha = 0.7f),
            fontFamily = familyFor(ref.titleLine2),
            fontWeight = FontWeight.W900,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** Anton for ASCII-only text, Cairo otherwise. */
private fun familyFor(text: String): FontFamily =
    if (text.all { it.code < 0x80 }) Anton else Cairo
