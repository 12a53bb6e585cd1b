/*
 * Holds one selectable track: numeric id, display label, optional language.
 */
package com.meldenor.pc.player

data class PlayerTrack(val id: Int, val label: String, val language: String?)
