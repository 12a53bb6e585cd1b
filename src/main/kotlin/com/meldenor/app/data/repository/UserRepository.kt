/*
 * Wraps each account call of UserApi in the same envelope check and turns every outcome into a
 * Kotlin Result instead of a thrown error. Each suspend method calls one api endpoint. It accepts
 * the reply only when ok is true and data is non-null; otherwise it raises an ApiException that
 * its own catch block turns into Result.failure through readable. A server error code of
 * APP_UPDATE_REQUIRED also sets the shared UpdateSignal.required flag to true before failing,
 * whichever method received it. Only coroutine cancellation escapes as a thrown exception.
 */
package com.meldenor.app.data.repository

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.UserApi
import com.meldenor.app.data.api.dto.HistoryGroupDto
import com.meldenor.app.data.api.dto.HistoryUpdateRequest
import com.meldenor.app.data.api.dto.LikeRequest
import com.meldenor.app.data.api.dto.MeResponse
import com.meldenor.app.data.api.dto.NotificationsResponse
import com.meldenor.app.data.api.dto.PaymentRequestRequest
import com.meldenor.app.data.api.dto.PaymentRequestResponse
import com.meldenor.app.data.api.dto.PaymentStatusResponse
import com.meldenor.app.data.api.dto.PushTokenRequest
import com.meldenor.app.data.api.dto.WatchlistAddRequest
import com.meldenor.app.data.api.dto.WatchlistItemDto
import kotlinx.coroutines.CancellationException

/** Authenticated user/account endpoints. */
class UserRepository(private val api: UserApi = ApiClient.user) {

    /**
     * The ApiException thrown below is caught by this method's own catch block, so network errors,
     * parse errors and server-reported errors all end up as Result.failure passed through
     * readable.
     */
    suspend fun me(): Result<MeResponse> = try {
        val env = api.me()
        // Both conditions are required: a reply with ok true but null data counts as a failure,
        // and with no error object it becomes code UNKNOWN with the fixed Arabic fallback message.
        if (env.ok && env.data != null) Result.success(env.data)
        else {
            // The flag is only ever set to true here, never cleared, and it is set before the
            // throw so it stays set even though the failure is then wrapped.
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            // Code and message fall back independently, e.g. an error with code "X" but no message
            // yields ApiException("X", fallback text).
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        // Catching Throwable would otherwise swallow cancellation; rethrowing it lets the calling
        // coroutine scope cancel normally.
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun watchlist(): Result<List<WatchlistItemDto>> = try {
        val env = api.watchlist()
        // Only the items list is returned; any other fields of the data object are dropped.
        if (env.ok && env.data != null) Result.success(env.data.items)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun addToWatchlist(seriesId: Int): Result<Unit> = try {
        val env = api.addToWatchlist(WatchlistAddRequest(seriesId))
        // Unit-returning calls still demand a non-null data payload, so a success reply without
        // data is reported as a failure.
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun removeFromWatchlist(seriesId: Int): Result<Unit> = try {
        // The series id goes straight to the endpoint rather than in a request body, unlike
        // addToWatchlist, which wraps it in WatchlistAddRequest.
        val env = api.removeFromWatchlist(seriesId)
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun history(): Result<List<HistoryGroupDto>> = try {
        val env = api.history()
        // Returns only the groups list from the history payload.
        if (env.ok && env.data != null) Result.success(env.data.groups)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun updateHistory(episodeId: Int, progressSeconds: Int, durationSeconds: Int?, completed: Boolean): Result<Unit> = try {
        // durationSeconds may be null and is forwarded unchanged; progressSeconds and completed
        // are sent as given, with no range check in this class.
        val env = api.updateHistory(
            HistoryUpdateRequest(episodeId, progressSeconds, durationSeconds, completed),
        )
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    /**
     * Registration and removal send the same PushTokenRequest body and differ only in the endpoint
     * called.
     */
    suspend fun registerPushToken(token: String): Result<Unit> = try {
        val env = api.registerPushToken(PushTokenRequest(token))
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun removePushToken(token: String): Result<Unit> = try {
        val env = api.removePushToken(PushTokenRequest(token))
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    /**
     * The whole NotificationsResponse is returned, unlike watchlist and history, which each unwrap
     * a single list.
     */
    suspend fun notifications(): Result<NotificationsResponse> = try {
        val env = api.notifications()
        if (env.ok && env.data != null) Result.success(env.data)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun markNotificationsRead(): Result<Unit> = try {
        val env = api.markNotificationsRead()
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }
    suspend fun isLiked(seriesId: Int): Result<Boolean> = try {
        val env = api.isLiked(seriesId)
        // The Result holds just the liked boolean, e.g. data with liked false gives
        // Result.success(false), which is distinct from a failure.
        if (env.ok && env.data != null) Result.success(env.data.liked)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    /**
     * like sends a LikeRequest body while unlike passes the bare id, matching the watchlist add
     * and remove pair.
     */
    suspend fun like(seriesId: Int): Result<Unit> = try {
        val env = api.like(LikeRequest(seriesId))
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    suspend fun unlike(seriesId: Int): Result<Unit> = try {
        val env = api.unlike(seriesId)
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    /**
     * method defaults to "usdt_bep20" when callers omit it; billing is passed through without
     * validation here.
     */
    suspend fun requestPayment(billing: String, method: String = "usdt_bep20"): Result<PaymentRequestResponse> = try {
        val env = api.requestPayment(PaymentRequestRequest(billing = billing, method = method))
        if (env.ok && env.data != null) Result.success(env.data)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    /**
     * Returns the full status payload; this class keeps no state between calls, so repeated checks
     * are up to the caller.
     */
    suspend fun paymentStatus(): Result<PaymentStatusResponse> = try {
        val env = api.paymentStatus()
        if (env.ok && env.data != null) Result.success(env.data)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

    /**
     * sessionId is forwarded as-is, and the shared error handling applies, including the
     * update-required flag.
     */
    suspend fun revokeDevice(sessionId: Int): Result<Unit> = try {
        val env = api.revokeDevice(sessionId)
        if (env.ok && env.data != null) Result.success(Unit)
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(readable(e))
    }

}
