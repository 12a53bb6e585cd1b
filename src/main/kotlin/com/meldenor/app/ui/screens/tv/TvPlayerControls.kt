/*
 * Draws a passive TV playback overlay purely from the values passed in, holding no state of its
 * own, so the caller must recompose with a fresh position for the bar and clock to move.
 * TvPlayerControls stacks a gradient scrim and a bottom column over the video. TvProgressBar turns
 * position and buffered into fractions of duration. formatMs turns the same millisecond values
 * into clock text. KeyHint draws each remote-button chip with its description.
 */
package com.meldenor.app.ui.screens.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldenor.app.ui.components.AppIcon
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.SpaceGrotesk
import com.meldenor.app.ui.theme.White

/**
 * Lean-back player overlay for the TV: a bottom scrim with the title, a progress bar,
 * time, and a short remote-key legend. Display-only; it handles no input itself.
 */
@Composable
fun TvPlayerControls(
    isPlaying: Boolean,
    position: Long,
    buffered: Long,
    duration: Long,
    title: String?,
    qualityLabel: String?,
    modifier: Modifier = Modifier,
) {
    // Every child is aligned to BottomCenter, so the overlay only covers the lower part of
    // whatever area the caller's modifier gives.
    Box(modifier.fillMaxSize()) {
        // Bottom scrim so the title/progress read clearly over any video frame.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.45f)
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.55f to Color(0xA6000000),
                        1f to Color(0xF20A0A0B),
                    ),
                ),
        )
        // Box paints children in order, so this column is declared after the scrim to sit on top
        // of it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 56.dp)
                .padding(bottom = 40.dp),
        ) {
            // A null or blank title drops both the text and its 14dp spacer, so the progress bar
            // moves up with no leftover gap.
            if (!title.isNullOrBlank()) {
                Text(
                    text = title,
                    color = White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.W900,
                    fontFamily = Cairo,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(14.dp))
            }

            // Progress bar + times, always laid out left to right.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Under an RTL layout the fractional bars would start at the right edge and the
                // times would reverse order; forcing Ltr here keeps playback progress growing from
                // the left even in an Arabic UI.
                TvProgressBar(position = position, buffered = buffered, duration = duration)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(formatMs(position), color = White, fontSize = 16.sp, fontWeight = FontWeight.W700, fontFamily = SpaceGrotesk)
                    Spacer(Modifier.width(10.dp))
                    Text("/ ${formatMs(duration)}", color = Ink100, fontSize = 15.sp, fontFamily = SpaceGrotesk)
                    // The quality chip and its spacer appear only for a non-blank label;
                    // RoundedCornerShape(100) is a percent corner, which makes the chip a pill.
                    if (!qualityLabel.isNullOrBlank()) {
                        Spacer(Modifier.width(14.dp))
                        Text(
                            qualityLabel,
                            color = Ink100,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.W700,
                            fontFamily = SpaceGrotesk,
                            modifier = Modifier
                                .clip(RoundedCornerShape(100))
                                .background(Color(0x40FFFFFF))
                                .padding(horizontal = 11.dp, vertical = 3.dp),
                        )
                    }
                    // The weighted spacer takes all remaining width, pushing the round state badge
                    // to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color(0x59000000)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon shows the action the state implies: a pause glyph while playing
                        // and a play glyph while paused.
                        AppIcon(if (isPlaying) "pause" else "play", 19.dp, White, 2f)
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            // Remote key hints.
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                // The OK hint's label switches on isPlaying, in step with the badge icon above.
                KeyHint("OK", if (isPlaying) "إيقاف مؤقّت" else "تشغيل")
                KeyHint("◀ ▶", "تأخير وتقديم ١٠ ثوانٍ")
                KeyHint("▲", "الإعدادات والجودة والترجمة")
                KeyHint("▼", "إخفاء هذا الشريط")
            }
        }
    }
}

@Composable
private fun TvProgressBar(position: Long, buffered: Long, duration: Long) {
    // Clamping duration to at least 1 keeps a zero or negative duration from producing an infinite
    // or NaN fraction; with duration 0 and position 5000 the fraction is 5000, then clamped to a
    // full bar.
    val total = duration.coerceAtLeast(1L)
    // For example, position 30_000 and duration 120_000 give 0.25; a negative position gives 0,
    // and a position past the end clamps to 1.
    val played = (position.coerceAtLeast(0L).toFloat() / total).coerceIn(0f, 1f)
    val bufferedF = (buffered.coerceAtLeast(0L).toFloat() / total).coerceIn(0f, 1f)
    val track = 6.dp
    Box(
        Modifier
            .fillMaxWidth()
            .height(track)
            .clip(RoundedCornerShape(100))
            .background(Color(0x40FFFFFF)),
    ) {
        // The buffered layer is drawn before the played layer so the red played bar paints over
        // it, and both start at the left edge of the track.
        Box(
            Modifier
                .fillMaxWidth(bufferedF)
                .height(track)
                .clip(RoundedCornerShape(100))
                .background(Color(0x59FFFFFF)),
        )
        Box(
            Modifier
                .fillMaxWidth(played)
                .height(track)
                .clip(RoundedCornerShape(100))
                .background(Red500),
        )
    }
}

@Composable
private fun KeyHint(key: String, what: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            key,
            color = White,
            fontSize = 13.sp,
            fontWeight = FontWeight.W800,
            fontFamily = SpaceGrotesk,
            modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0x40FFFFFF))
                .padding(horizontal = 9.dp, vertical = 3.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text(what, color = Ink100, fontSize = 13.sp, fontFamily = Cairo)
    }
}

/**
 * Negative and zero values both show "0:00". Hours appear only when nonzero: 3_725_000 ms gives
 * 3725 s, which is h 1, m 2, s 5, so "1:02:05". 65_000 ms gives "1:05".
 */
private fun formatMs(ms: Long): String {
    if (ms <= 0L) return "0:00"
    // Integer division drops the leftover milliseconds, so 1_999 ms shows "0:01" rather than
    // rounding up.
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
