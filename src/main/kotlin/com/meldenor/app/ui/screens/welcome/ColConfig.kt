/*
 * Bundles integer duration, direction and start offset, with value equality.
 */
package com.meldenor.app.ui.screens.welcome

internal data class ColConfig(
    val durationMs: Int,
    val direction: Int,
    val startOffsetMs: Int,
)
