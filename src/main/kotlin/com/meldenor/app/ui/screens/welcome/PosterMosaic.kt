/*
 * Draws a tilted wall of poster images in columns that slide vertically without end, under a dark
 * gradient. The posters are split into one list per column and doubled, and each column gets its
 * own looping float from one shared infinite transition. That float, moving between 0 and -0.5,
 * becomes a vertical shift of one copy's height, so the end of a loop looks like its start.
 * Columns take speed, direction and start phase from a small table that repeats when there are
 * more columns than entries, and each column fades out at its top and bottom through an offscreen
 * alpha mask.
 */
package com.meldenor.app.ui.screens.welcome

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Full-bleed animated poster mosaic for the Welcome screen.
 *
 * Uses local drawable/ WebP posters (no network).
 * No text overlays — posters only.
 */
/** Local poster resource paths (drawable) — no network loading. */
private val POSTER_PATHS = listOf(
    "drawable/poster_all_of_us_are_dead.webp",
    "drawable/poster_big_mouth.webp",
    "drawable/poster_bloodhounds.webp",
    "drawable/poster_bloody_flower.webp",
    "drawable/poster_deaths_game.webp",
    "drawable/poster_duty_after_school.webp",
    "drawable/poster_goblin.webp",
    "drawable/poster_good_boy.webp",
    "drawable/poster_hellbound.webp",
    "drawable/poster_manipulated.webp",
    "drawable/poster_mercy_for_none.webp",
    "drawable/poster_money_heist_korea.webp",
    "drawable/poster_mouse.webp",
    "drawable/poster_my_name.webp",
    "drawable/poster_night_has_come.webp",
    "drawable/poster_revenge_of_others.webp",
    "drawable/poster_shop_for_killers.webp",
    "drawable/poster_squid_game.webp",
    "drawable/poster_study_group.webp",
    "drawable/poster_suspicious_partner.webp",
    "drawable/poster_sweet_home.webp",
    "drawable/poster_taxi_driver.webp",
    "drawable/poster_the_glory.webp",
    "drawable/poster_twinkling_watermelon.webp",
    "drawable/poster_vagabond.webp",
    "drawable/poster_vigilante.webp",
    "drawable/poster_vincenzo.webp",
    "drawable/poster_weak_hero.webp",
)

/**
 * Read by column index modulo the list size, so column 5 reuses the first entry; such repeats are
 * told apart by the extra start offset computed below.
 */
private val COL_CONFIG = listOf(
    ColConfig(38_000, 1, 0),
    ColConfig(46_000, -1, 12_000),
    ColConfig(34_000, 1, 23_000),
    ColConfig(50_000, -1, 7_000),
    ColConfig(42_000, 1, 30_000),
)

@Composable
fun PosterMosaic(
    modifier: Modifier = Modifier,
    columns: Int = 5,
) {
    // Keeps the column count in range, so a request of 1 becomes 3 and 20 becomes 14.
    val cols = columns.coerceIn(3, 14)
    // false applies the offscreen/DstIn edge fade; true skips it.
    val hardEdges = false
    // Ceiling division of the poster count by the column count, plus two: with 28 posters and 5
    // columns, (28 + 4) / 5 = 6, plus 2 gives 8 posters per column.
    val perCol = (POSTER_PATHS.size + cols - 1) / cols + 2
    // Rebuilt only when the clamped column count changes, not on every recomposition.
    val columnsDoubled = remember(cols) {
        // Column c reads perCol consecutive posters from index c * perCol, wrapping around the
        // list; with 8 per column, column 3 starts at 24 and wraps to 0 after 27, so posters
        // repeat across columns.
        List(cols) { c ->
            val unique = List(perCol) { r ->
                POSTER_PATHS[(c * perCol + r) % POSTER_PATHS.size]
            }
            // Duplicate for seamless vertical loop (translate -50%)
            unique + unique
        }
    }

    // One transition drives every column, so their clocks stay in step.
    val infinite = rememberInfiniteTransition(label = "mosaic")
    // Built in column order so offsets[i] pairs with columnsDoubled[i] below.
    val offsets = List(cols) { i ->
        val seed = COL_CONFIG[i % COL_CONFIG.size]
        // Each full pass through the table adds 9 000 ms, then the sum wraps by the duration to
        // stay within one cycle; column 7 uses the third entry plus 9 000 ms.
        val cfg = seed.copy(
            startOffsetMs = (seed.startOffsetMs + (i / COL_CONFIG.size) * 9_000) % seed.durationMs,
        )
        // Direction 1 moves up from rest by one copy; any other value runs the reverse, from one
        // copy up back to rest.
        val init = if (cfg.direction == 1) 0f else -0.5f
        val end = if (cfg.direction == 1) -0.5f else 0f
        // Linear easing with restart gives a constant speed and a snap back that can't be seen
        // because both halves match; fast-forwarding the start offset starts each column mid-cycle
        // at once instead of delaying it.
        infinite.animateFloat(
            initialValue = init,
            targetValue = end,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = cfg.durationMs, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
                initialStartOffset = StartOffset(
                    offsetMillis = cfg.startOffsetMs,
                    offsetType = StartOffsetType.FastForward,
                ),
            ),
            label = "col_$i",
        )
    }

    // Centering keeps the scaled, rotated grid's overscan spilling evenly past every edge.
    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        // Rotated grid; the outer box clips it to the view bounds.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Tilts the whole grid by six degrees.
                    rotationZ = -6f
                    // Slight overscan so rotated layer fully covers view bounds.
                    scaleX = 1.15f
                    scaleY = 1.15f
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // ci indexes both the poster lists and the offsets, which each hold cols entries.
            columnsDoubled.forEachIndexed { ci, col ->
                val offset = offsets[ci]
                // Equal weights give each column the same width after the 8 dp gaps.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .graphicsLayer {
                            if (!hardEdges) {
                                // Offscreen compositing gives the column its own layer, so the
                                // DstIn mask cuts alpha only from its posters, not from what is
                                // drawn behind.
                                compositingStrategy = CompositingStrategy.Offscreen
                            }
                        }
                        .drawWithContent {
                            // Posters come first because DstIn keeps existing pixels scaled by the
                            // gradient's alpha, which is fully transparent at the very top and
                            // bottom.
                            drawContent()
                            if (hardEdges) return@drawWithContent
                            // Vertical fade mask at the top and bottom edges.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    0.08f to Color.Black,
                                    0.92f to Color.Black,
                                    1f to Color.Transparent,
                                ),
                                blendMode = BlendMode.DstIn,
                            )
                        }
                        // Full height of the doubled list, not the view's, so the slide never runs out of
                        // posters; the fade above stays at the view's edges.
                        .wrapContentHeight(Alignment.Top, unbounded = true)
                        .graphicsLayer {
                            // size.height is this column's own height, the full doubled list, so
                            // -0.5 with the gap after its last poster shifts it by exactly one copy.
                            translationY = offset.value * (size.height + 8.dp.toPx())
                        },
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each poster fills the column width at 2:3, cropped and clipped to rounded
                    // corners; the 8 dp spacing matches the gap added in the shift.
                    col.forEach { path ->
                        Image(
                            painter = painterResource(path),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(2f / 3f)
                                .clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }

        // Dark vertical scrim over the posters.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x990A0A0B),
                        0.6f to Color(0xD90A0A0B),
                        1f to Color(0xFF0A0A0B),
                    ),
                ),
        )
    }
}
