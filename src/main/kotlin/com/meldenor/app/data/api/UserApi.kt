package com.meldenor.app.data.api

import com.meldenor.app.data.api.dto.ApiEnvelope
import com.meldenor.app.data.api.dto.HistoryResponse
import com.meldenor.app.data.api.dto.HistoryUpdateRequest
import com.meldenor.app.data.api.dto.LikeRequest
import com.meldenor.app.data.api.dto.LikeStatusResponse
import com.meldenor.app.data.api.dto.MeResponse
import com.meldenor.app.data.api.dto.MessageResponse
import com.meldenor.app.data.api.dto.NotificationsResponse
import com.meldenor.app.data.api.dto.PaymentRequestRequest
import com.meldenor.app.data.api.dto.PaymentRequestResponse
import com.meldenor.app.data.api.dto.PaymentStatusResponse
import com.meldenor.app.data.api.dto.PushTokenRequest
import com.meldenor.app.data.api.dto.WatchlistAddRequest
import com.meldenor.app.data.api.dto.WatchlistResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

/** The signed-in account: profile, lists, history, likes, notifications and payments. */
interface UserApi {
    @GET("api/user/me.php")
    suspend fun me(): ApiEnvelope<MeResponse>

    @GET("api/user/watchlist.php")
    suspend fun watchlist(): ApiEnvelope<WatchlistResponse>

    @POST("api/user/watchlist_add.php")
    suspend fun addToWatchlist(@Body body: WatchlistAddRequest): ApiEnvelope<MessageResponse>

    /**
     * Sent as a POST with the id in the query string and no body.
     */
    @POST("api/user/watchlist_remove.php")
    suspend fun removeFromWatchlist(@Query("series_id") seriesId: Int): ApiEnvelope<MessageResponse>

    @GET("api/user/history.php")
    suspend fun history(): ApiEnvelope<HistoryResponse>

    @POST("api/user/history_update.php")
    suspend fun updateHistory(@Body body: HistoryUpdateRequest): ApiEnvelope<MessageResponse>

    @POST("api/user/push_token.php")
    suspend fun registerPushToken(@Body body: PushTokenRequest): ApiEnvelope<MessageResponse>

    @HTTP(method = "DELETE", path = "api/user/push_token.php", hasBody = true)
    suspend fun removePushToken(@Body body: PushTokenRequest): ApiEnvelope<MessageResponse>

    @GET("api/user/notifications.php")
    suspend fun notifications(): ApiEnvelope<NotificationsResponse>

    @POST("api/user/notifications_read.php")
    suspend fun markNotificationsRead(): ApiEnvelope<MessageResponse>

    /**
     * The same path as like(): GET reads the status and POST sets it.
     */
    @GET("api/user/like.php")
    suspend fun isLiked(@Query("series_id") seriesId: Int): ApiEnvelope<LikeStatusResponse>

    @POST("api/user/like.php")
    suspend fun like(@Body body: LikeRequest): ApiEnvelope<MessageResponse>

    /**
     * Like removeFromWatchlist, the id travels in the query string rather than a body.
     */
    @POST("api/user/unlike.php")
    suspend fun unlike(@Query("series_id") seriesId: Int): ApiEnvelope<MessageResponse>

    @POST("api/user/payment_request.php")
    suspend fun requestPayment(@Body body: PaymentRequestRequest): ApiEnvelope<PaymentRequestResponse>

    @GET("api/user/payment_status.php")
    suspend fun paymentStatus(): ApiEnvelope<PaymentStatusResponse>

    /**
     * A POST without a body; the session id goes in the query string.
     */
    @POST("api/user/revoke_device.php")
    suspend fun revokeDevice(@Query("session_id") sessionId: Int): ApiEnvelope<MessageResponse>
}
