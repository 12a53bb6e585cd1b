package com.meldenor.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One title on a home row, a row page, a category or the similar list. */
@Serializable
data class HomeItemDto(
    // Series id, opened on the detail screen.
    val id: Int,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_en") val titleEn: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    val description: String? = null,
    // Corner label such as "جديد".
    val badge: String? = null,
    // Position on a top-10 row.
    val rank: Int? = null,
    // Continue watching: the episode and where it stopped.
    @SerialName("episode_id") val episodeId: Int? = null,
    @SerialName("episode_label") val episodeLabel: String? = null,
    @SerialName("progress_seconds") val progressSeconds: Int? = null,
    @SerialName("duration_seconds") val durationSeconds: Int? = null,
)

/**
 * A missing kind reads as "standard" and a missing title_en as "", so rows need only id and title.
 */
@Serializable
data class HomeRowDto(
    val id: Int,
    // "continue", "top10" or "standard".
    val kind: String = "standard",
    val title: String,
    @SerialName("title_en") val titleEn: String = "",
    val items: List<HomeItemDto> = emptyList(),
)

/**
 * With no hero and no rows, home decodes to an empty screen rather than failing.
 */
@Serializable
data class HomeResponse(
    val hero: HomeItemDto? = null,
    val rows: List<HomeRowDto> = emptyList(),
)

/**
 * height is required; url may be missing.
 */
@Serializable
data class StreamQualityDto(
    val height: Int,
    val url: String? = null,
)

/** A guarded scene: [action] "skip" jumps past it (muted until the jump lands), "mute" silences it. */
@Serializable
data class SceneSegmentDto(
    @SerialName("start_ms") val startMs: Long,
    @SerialName("end_ms") val endMs: Long,
    val action: String = "skip",
)

@Serializable
data class CastDto(
    val name: String,
)

@Serializable
data class SeasonDto(
    val id: Int,
    @SerialName("season_number") val seasonNumber: Int,
    val title: String? = null,
)

@Serializable
data class SeasonsResponse(val seasons: List<SeasonDto> = emptyList())

/**
 * title_ar defaults to "" here, unlike HomeItemDto, where it is required.
 */
@Serializable
data class EpisodeListItemDto(
    val id: Int,
    @SerialName("episode_number") val episodeNumber: Int,
    @SerialName("title_ar") val titleAr: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("duration_minutes") val durationMinutes: Int? = null,
)

@Serializable
data class EpisodesResponse(val episodes: List<EpisodeListItemDto> = emptyList())

/**
 * id and title_ar are required, so a result without them fails the whole response.
 */
@Serializable
data class SearchResultDto(
    val id: Int,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    // "movie" or "tv".
    val type: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
)

/** What the server read out of the query, shown as chips under the search box. */
@Serializable
data class SearchUnderstoodDto(
    val title: String? = null,
    val actor: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val type: String? = null,
) {
    // Chips keep this order and skip absent fields. For example, title "X", year 2020 and type
    // "tv" give three chips: «X», 2020 and the series label. Any type other than "movie" or "tv"
    // adds no chip.
    fun chips(): List<String> = listOfNotNull(
        title?.let { "«$it»" },
        actor?.let { "ممثل: $it" },
        genre,
        year?.toString(),
        when (type) { "movie" -> "أفلام"; "tv" -> "مسلسلات"; else -> null },
    )
}

@Serializable
data class SearchResponse(
    val results: List<SearchResultDto> = emptyList(),
    val understood: SearchUnderstoodDto? = null,
    // "Did you mean" when nothing matched.
    val suggestion: String? = null,
    // The results are the nearest ones, not exact matches.
    val relaxed: Boolean = false,
)

@Serializable
data class PersonResponse(
    val works: List<SearchResultDto> = emptyList(),
)

/**
 * has_more defaults to false, so a response without it ends paging.
 */
@Serializable
data class RowPageResponse(
    val items: List<HomeItemDto> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
)

@Serializable
data class CategoryResponse(
    val items: List<HomeItemDto> = emptyList(),
)

@Serializable
data class SimilarResponse(val items: List<HomeItemDto> = emptyList())

@Serializable
data class ReviewDto(
    val rating: Int,
    val text: String,
)

@Serializable
data class ReviewsResponse(
    val items: List<ReviewDto> = emptyList(),
)

/**
 * rating and text are sent as given; no range is checked here.
 */
@Serializable
data class WriteReviewRequest(
    @SerialName("series_id") val seriesId: Int,
    val rating: Int,
    val text: String,
)

/** An empty config: no ad slots on PC. */
@Serializable
data class AdsConfigDto(
    val enabled: Boolean = false,
)

/**
 * The three version fields have no defaults, so a response missing any of them fails decoding.
 */
@Serializable
data class AppVersionResponse(
    @SerialName("latest_version_code") val latestVersionCode: Int,
    @SerialName("min_version_code") val minVersionCode: Int,
    @SerialName("latest_version_name") val latestVersionName: String,
    // The installer; a relative path is resolved against the download site.
    @SerialName("apk_url") val apkUrl: String? = null,
    val notes: String? = null,
    @SerialName("update_available") val updateAvailable: Boolean = false,
    // The installed version is below the minimum.
    @SerialName("must_update") val mustUpdate: Boolean = false,
)
