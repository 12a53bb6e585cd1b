package com.meldenor.app.data.models

/**
 * What ProceduralPoster draws when a title has no poster image: a gradient of at least three
 * ARGB colours and the title over two lines.
 */
data class PosterRef(
    val gradient: List<Long>,
    val titleLine1: String,
    val titleLine2: String,
)
