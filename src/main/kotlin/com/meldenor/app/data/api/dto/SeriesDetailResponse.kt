/*
 * Holds the detail JSON for one series or movie as decoded by kotlinx.serialization, with
 * snake_case keys mapped to camelCase properties. Only id, title_ar and title_en must be present,
 * while every other key falls back to null, zero, false or an empty list when absent.
 */
package com.meldenor.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A response with no content_type key decodes as "tv", so isMovie is false unless the server sends
 * "movie".
 */
@Serializable
data class SeriesDetailResponse(
    val id: Int,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_en") val titleEn: String,
    @SerialName("title_ko") val titleKo: String? = null,
    val description: String? = null,
    val tagline: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("trailer_youtube_id") val trailerYoutubeId: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    @SerialName("match_percentage") val matchPercentage: Int? = null,
    @SerialName("age_rating") val ageRating: String? = null,
    val quality: String? = null,
    val genres: List<String> = emptyList(),
    @SerialName("genres_en") val genresEn: List<String> = emptyList(),
    val cast: List<CastDto> = emptyList(),
    val seasons: Int = 0,
    @SerialName("episodes_count") val episodesCount: Int = 0,
    @SerialName("seasons_list") val seasonsList: List<SeasonDto> = emptyList(),
    @SerialName("is_featured") val isFeatured: Boolean = false,
    @SerialName("is_liked") val isLiked: Boolean = false,
    @SerialName("is_in_watchlist") val isInWatchlist: Boolean = false,
    @SerialName("reviews_count") val reviewsCount: Int = 0,
    @SerialName("content_type") val contentType: String = "tv",
) {
    /**
     * This getter has no backing field, so it is not serialized, and it matches "movie" exactly
     * and case-sensitively, so "Movie" gives false.
     */
    val isMovie: Boolean get() = contentType == "movie"
}
