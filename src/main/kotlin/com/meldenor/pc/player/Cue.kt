/*
 * One timed subtitle cue: text shown from startMs to endMs.
 */
package com.meldenor.pc.player

data class Cue(val startMs: Long, val endMs: Long, val text: String)
