/*
 * Renders a fixed-size poster card whose focus state drives a white border and a scale-up, with an
 * optional red badge and a large outlined rank number drawn over the image. One interaction source
 * is shared by the clickable modifier and the focus check, so the frame and scale react only to
 * interactions the clickable reports. RankNumeral is a private helper that draws the rank text in
 * outline by hand.
 */
package com.meldenor.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.ui.theme.Anton
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.White

/**
 * Poster kartı + TV odak çerçevesi (beyaz kontur + hafif büyüme).
 * İsteğe bağlı: üst-sağ kırmızı rozet, sol-alt büyük kontur rakam.
 * Tıklanınca [onClick].
 */
@Composable
fun PosterCard(
    posterId: String,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    badge: String? = null,
    rank: Int? = null,
    onClick: (() -> Unit)? = null,
    cornerRadius: Dp = 8.dp,
    posterUrl: String? = null,
    fallbackTitle: String? = null,
) {
    // Remembered so the same source survives recomposition, letting the clickable and the
    // highlight collector see the same interactions.
    val source = remember { MutableInteractionSource() }
    // When onClick is null, nothing here feeds this source, so the card never reaches the focused
    // look.
    val focused by source.collectIsHighlightedAsState()
    // Animates between 1 and 1.09 over 160 ms; a 100 dp wide card is drawn about 109 dp wide at
    // full focus.
    val scale by animateFloatAsState(if (focused) 1.09f else 1f, tween(160), label = "poster_focus")
    // graphicsLayer comes before border, so the white frame scales with the card; the layout size
    // and click bounds stay at width by height.
    Box(
        modifier = modifier
            .size(width, height)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (focused) Modifier.border(3.dp, White, RoundedCornerShape(cornerRadius)) else Modifier)
            .then(
                if (onClick != null)
                    Modifier.clickable(interactionSource = source, indication = LocalIndication.current, onClick = onClick)
                else Modifier
            ),
    ) {
        // The image is drawn first, so the badge and rank declared after it are painted on top of
        // it.
        PosterImage(posterId, Modifier.size(width, height), cornerRadius, remoteUrl = posterUrl, titleAr = fallbackTitle)

        if (badge != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Red500)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            ) {
                Text(
                    text = badge, color = White, fontSize = 9.sp,
                    fontWeight = FontWeight.W800, fontFamily = Cairo,
                )
            }
        }

        // A rank of 0 or a negative number still shows, because only null is skipped.
        if (rank != null) {
            RankNumeral(
                rank = rank,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 0.dp, bottom = 0.dp),
                heightDp = height,
            )
        }
    }
}

/**
 * Sıralama büyük rakamı — Anton, şeffaf dolgu + beyaz Stroke kontur.
 */
@Composable
private fun RankNumeral(rank: Int, modifier: Modifier, heightDp: Dp) {
    val measurer = rememberTextMeasurer()
    // The font size follows the card height; a 200 dp card gives 130 sp. The transparent colour
    // keeps the glyph fill invisible.
    val style = TextStyle(
        color = Color.Transparent,
        fontSize = (heightDp.value * 0.65f).sp,
        fontWeight = FontWeight.W900,
        fontFamily = Anton,
        letterSpacing = (-4).sp,
    )
    Box(modifier = modifier.drawWithContent {
        // The content is drawn before the numeral, so the outline sits above whatever the Box
        // holds.
        drawContent()
        val measured = measurer.measure(rank.toString(), style)
        // Sol-altta, kartın dışına taşan konumlandırma.
        val x = -10f
        // This places the text's bottom edge 14 px below the Box's bottom edge, and x shifts it 10
        // px to the left.
        val y = size.height - measured.size.height + 14f
        translate(x, y) {
            // The stroke draw style, together with the white colour, draws only the glyph outlines
            // at 2.5 px.
            drawText(
                textLayoutResult = measured,
                color = White,
                drawStyle = Stroke(width = 2.5f),
            )
        }
    })
}
