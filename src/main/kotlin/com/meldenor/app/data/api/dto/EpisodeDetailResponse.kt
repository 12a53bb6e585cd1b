package com.meldenor.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpisodeDetailResponse(
    val id: Int,
    @SerialName("episode_number") val episodeNumber: Int,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_en") val titleEn: String? = null,
    val description: String? = null,
    // Direct stream URL; used when no quality entry provides one.
    @SerialName("video_url") val videoUrl: String? = null,
    @SerialName("subtitle_url") val subtitleUrl: String? = null,

    // Quality ladder keyed by height. When an entry matches, its URL is
    // preferred over `video_url`.
    val qualities: List<StreamQualityDto> = emptyList(),
    // Expiry time of the stream links.
    @SerialName("link_expires_at") val linkExpiresAt: Long? = null,
    // Guarded scenes of this episode: skipped or muted while playing.
    val scenes: List<SceneSegmentDto> = emptyList(),

    // ── Episode metadata ──
    @SerialName("duration_minutes") val durationMinutes: Int? = null,
    @SerialName("air_date") val airDate: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,

    // ── Context ──
    @SerialName("season_id") val seasonId: Int,
    @SerialName("season_number") val seasonNumber: Int,
    @SerialName("series_id") val seriesId: Int,
    @SerialName("series_title") val seriesTitle: String,
    @SerialName("series_poster") val seriesPoster: String? = null,

    // "movie" marks a film; anything else is treated as a TV episode.
    // Defaults to "tv".
    @SerialName("content_type") val contentType: String = "tv"
) {
    /**
     * Exact, case-sensitive match, so "Movie" counts as TV.
     */
    val isMovie: Boolean get() = contentType == "movie"
    /**
     * Pick the highest-quality stream at or below the user's cap. When the cap
     * is unset returns the best available; returns null when there are no
     * qualities.
     */
    fun qualityFor(height: Int?): StreamQualityDto? {
        // Empty list short-circuits so both maxByOrNull and minByOrNull below never see an empty
        // list.
        if (qualities.isEmpty()) return null
        // A null, zero or negative cap means no cap, so the tallest entry is chosen. With heights
        // 480, 720 and 1080 and cap 720, the filter below keeps 480 and 720 and returns 720; with
        // cap 360, nothing fits and 480 is returned.
        if (height == null || height <= 0) return qualities.maxByOrNull { it.height }
        // Best quality that fits the cap; fall back to the smallest if even that
        // is over the cap so we always return something playable.
        return qualities
            .filter { it.height <= height }
            .maxByOrNull { it.height }
            ?: qualities.minByOrNull { it.height }
    }

    fun videoUrlFor(height: Int?): String? {
        // A matching quality wins even when its url is null only if url is non-null; a null
        // quality url falls through to video_url, as does an empty qualities list.
        return qualityFor(height)?.url ?: videoUrl
    }
}
