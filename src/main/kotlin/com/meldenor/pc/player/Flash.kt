package com.meldenor.pc.player

/** A transient icon and label the player flashes over the video. */
internal data class Flash(val icon: String, val label: String?, val id: Long = System.nanoTime())
