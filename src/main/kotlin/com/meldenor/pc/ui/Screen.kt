/*
 * Defines the UI destinations as a sealed set; Detail and Player carry the ids and start position
 * they open with.
 */
package com.meldenor.pc.ui

/** Lightweight screen stack. */
sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object Search : Screen
    data object Watchlist : Screen
    data object Account : Screen
    data class Detail(val id: Int) : Screen
    data class Player(val episodeId: Int, val startMs: Long) : Screen
}
