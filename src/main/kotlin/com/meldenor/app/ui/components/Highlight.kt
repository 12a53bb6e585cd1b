/*
 * Gives the app's UI a hover-or-focus highlight state and paging arrows for horizontally scrolling
 * lazy rows. collectIsHighlightedAsState merges an interaction source's focus and hover states
 * into one boolean, choosing between them through PcInput.keyboard. RowScrollArrows runs inside
 * the Box that holds the row. It watches the LazyListState's scroll limits and places an ArrowEdge
 * on each side, shown only while the row can still scroll that way. A click on an edge launches an
 * animated scroll in the composition's coroutine scope.
 */
package com.meldenor.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.meldenor.app.ui.theme.Ink800
import com.meldenor.app.ui.theme.White
import kotlinx.coroutines.launch

// Highlighted means focused while keyboard input is active, otherwise hovered.
@Composable
fun InteractionSource.collectIsHighlightedAsState(): State<Boolean> {
    val focused = collectIsFocusedAsState()
    val hovered = collectIsHoveredAsState()
    // Keyed on the receiver so a different interaction source gets a fresh derived state; focused
    // and hovered are read inside the lambda, so a change in either recomputes the result.
    return remember(this) { derivedStateOf { if (PcInput.keyboard) focused.value else hovered.value } }
}

@Composable
fun BoxScope.RowScrollArrows(
    state: LazyListState,
    visible: Boolean,
    height: Dp,
) {
    val scope = rememberCoroutineScope()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Wrapping the scroll flags in derivedStateOf means recomposition happens only when a flag
    // flips, not on every scroll offset change.
    val canBack by remember(state) { derivedStateOf { state.canScrollBackward } }
    val canForward by remember(state) { derivedStateOf { state.canScrollForward } }
    // Example: a 1000 px viewport gives an 800 px step, negated for backward, so part of the
    // previous view stays on screen after each page.
    val page: (Boolean) -> Unit = { forward ->
        scope.launch {
            // Pages by most of the visible width.
            val step = state.layoutInfo.viewportSize.width * 0.80f
            state.animateScrollBy(if (forward) step else -step)
        }
    }

    // CenterStart and CenterEnd follow layout direction, so in RTL the chevron names are swapped
    // to keep each arrow pointing outward toward hidden content.
    ArrowEdge(
        modifier = Modifier.align(Alignment.CenterStart),
        visible = visible && canBack,
        height = height,
        icon = if (rtl) "chevron-right" else "chevron-left",
        fromStart = true,
    ) { page(false) }
    ArrowEdge(
        modifier = Modifier.align(Alignment.CenterEnd),
        visible = visible && canForward,
        height = height,
        icon = if (rtl) "chevron-left" else "chevron-right",
        fromStart = false,
    ) { page(true) }
}

/**
 * Draws a 64 dp gradient strip of the given height that is clickable anywhere, with a circular
 * chevron button centred in it that grows and inverts its colours on hover.
 */
@Composable
private fun ArrowEdge(
    modifier: Modifier,
    visible: Boolean,
    height: Dp,
    icon: String,
    fromStart: Boolean,
    onClick: () -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // The same source is passed to clickable below, so hovering anywhere on the strip, not
        // just the circle, changes the button.
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        val shade = Color(0xE60A0A0B)
        val layoutDirection = LocalLayoutDirection.current
        // horizontalGradient always runs left to right, so the xor keeps the dark end on the outer
        // screen edge; the start arrow in RTL sits on the right, and true xor true picks
        // transparent-to-shade.
        val colors = if (fromStart xor (layoutDirection == LayoutDirection.Rtl)) {
            listOf(shade, Color.Transparent)
        } else {
            listOf(Color.Transparent, shade)
        }
        Box(
            modifier = Modifier
                .size(64.dp, height)
                .background(Brush.horizontalGradient(colors))
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(if (hovered) 46.dp else 40.dp)
                    .clip(CircleShape)
                    .background(if (hovered) White else Color(0x99000000)),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(
                    icon,
                    20.dp,
                    if (hovered) Ink800 else White,
                    strokeWidth = 2.4f,
                )
            }
        }
    }
}
