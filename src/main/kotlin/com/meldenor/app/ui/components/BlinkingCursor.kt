/*
 * Draws a fixed-size red box whose alpha an infinite transition switches between fully shown and
 * hidden, giving a blinking caret. The caller's modifier is applied first, then size, alpha and
 * the red fill.
 */
package com.meldenor.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldenor.app.ui.theme.Red500

/** Blinking red solid cursor. 1s cycle (500ms on / 500ms off), step-end, infinite. */
@Composable
fun BlinkingCursor(
    modifier: Modifier = Modifier,
    width: Dp = 2.dp,
    height: Dp = 22.dp,
) {
    val transition = rememberInfiniteTransition(label = "blink")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Alpha is held at 1 up to 499 ms and at 0 from 500 to 999 ms, so the only
                // interpolated span is one millisecond and the fade reads as an instant switch.
                durationMillis = 1000
                1f at 0
                1f at 499 // step-end: snaps from 1 to 0 at the midpoint
                0f at 500
                0f at 999
            },
            repeatMode = RepeatMode.Restart,
        ),
        label = "blink",
    )
    // Alpha comes before the background so the red fill itself fades with each cycle.
    Box(
        modifier = modifier
            .size(width, height)
            .alpha(alpha)
            .background(Red500),
    )
}
