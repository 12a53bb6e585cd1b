/*
 * Holds one position together with its RMS level, visible only inside this file.
 */
package com.meldenor.pc.dev

private data class SceneProbeChunk(val pos: Long, val rms: Double)
