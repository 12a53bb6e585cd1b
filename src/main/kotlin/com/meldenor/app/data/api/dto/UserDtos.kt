package com.meldenor.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a partial or empty subscription object decodes as inactive with no
 * plan.
 */
@Serializable
data class SubscriptionDto(
    val active: Boolean = false,
    val plan: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)

/**
 * One signed-in session of the account. sessionId is the value revokeDevice takes.
 */
@Serializable
data class DeviceDto(
    @SerialName("session_id") val sessionId: Int,
    // The session this client signed in with.
    val current: Boolean = false,
)

@Serializable
data class MeResponse(
    val user: UserDto,
    val subscription: SubscriptionDto? = null,
    val devices: List<DeviceDto> = emptyList(),
)

@Serializable
data class WatchlistItemDto(
    @SerialName("series_id") val seriesId: Int,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    val year: Int? = null,
)

@Serializable
data class WatchlistResponse(val items: List<WatchlistItemDto> = emptyList())

@Serializable
data class WatchlistAddRequest(@SerialName("series_id") val seriesId: Int)

/**
 * Only episode_id is required. Absent counters decode as 0 and an absent title as the empty
 * string, so a real 0 cannot be told apart from a missing value.
 */
@Serializable
data class HistoryItemDto(
    @SerialName("episode_id") val episodeId: Int,
    @SerialName("episode_number") val episodeNumber: Int = 0,
    @SerialName("season_number") val seasonNumber: Int = 0,
    @SerialName("title_ar") val titleAr: String = "",
    @SerialName("progress_seconds") val progressSeconds: Int = 0,
    @SerialName("duration_seconds") val durationSeconds: Int? = null,
    val completed: Boolean = false,
    @SerialName("updated_at") val updatedAt: Long = 0,
)

/** One series of the history, its most recently watched episode first. */
@Serializable
data class HistoryGroupDto(
    @SerialName("series_id") val seriesId: Int,
    @SerialName("series_title") val seriesTitle: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    val items: List<HistoryItemDto> = emptyList(),
)

@Serializable
data class HistoryResponse(val groups: List<HistoryGroupDto> = emptyList())

/**
 * There are no defaults here, so every caller must supply all four fields.
 */
@Serializable
data class HistoryUpdateRequest(
    @SerialName("episode_id") val episodeId: Int,
    @SerialName("progress_seconds") val progressSeconds: Int,
    @SerialName("duration_seconds") val durationSeconds: Int?,
    val completed: Boolean,
)

@Serializable
data class PushTokenRequest(val token: String)

@Serializable
data class NotificationDto(
    val id: Int,
)

@Serializable
data class NotificationsResponse(
    val items: List<NotificationDto> = emptyList(),
    // Highest id the account has marked read.
    @SerialName("last_read_id") val lastReadId: Int = 0,
)

@Serializable
data class LikeRequest(@SerialName("series_id") val seriesId: Int)

@Serializable
data class LikeStatusResponse(val liked: Boolean = false)

@Serializable
data class PaymentRequestRequest(
    val billing: String,
    val method: String,
)

/**
 * status reads as "pending" when the server omits it.
 */
@Serializable
data class PaymentRequestResponse(
    val status: String = "pending",
)

/**
 * paid defaults to false, so a missing field never reads as paid.
 */
@Serializable
data class PaymentStatusResponse(
    val paid: Boolean = false,
)
