package com.meldenor.app.ui.components

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Scroll a lazy row by approximately 80% of the viewport in the given direction. */
suspend fun scrollRowPage(state: LazyListState, forward: Boolean) {
    // Width is in pixels; a zero width before layout makes the scroll a no-op.
    val viewport = state.layoutInfo.viewportSize.width
    // Example: a 1000px viewport scrolls by 800px, or -800px backward.
    state.animateScrollBy(viewport * 0.8f * if (forward) 1f else -1f)
}
