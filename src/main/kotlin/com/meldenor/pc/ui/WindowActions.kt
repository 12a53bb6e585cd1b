package com.meldenor.pc.ui

/**
 * Window-management callbacks so any screen (e.g. the title strip) can drive
 * the native window.
 */
class WindowActions(
    val isFullscreen: () -> Boolean,
    val toggleFullscreen: () -> Unit,
    val minimize: () -> Unit,
    val close: () -> Unit,
)
