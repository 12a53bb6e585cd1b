/*
 * Wraps each content API call in a suspend function that returns a Result instead of throwing.
 * Every method reads the response envelope. When ok is true and data is non-null, the data becomes
 * the success value. Otherwise an APP_UPDATE_REQUIRED code raises UpdateSignal.required, and an
 * ApiException with the server's code and message (or UNKNOWN and a fixed fallback text) is thrown
 * inside runCatching. Each Result then goes through the private readable extension, and a few
 * methods finally map the payload to a list or to Unit.
 */
package com.meldenor.app.data.repository

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.ContentApi
import com.meldenor.app.data.api.dto.AdsConfigDto
import com.meldenor.app.data.api.dto.AppVersionResponse
import com.meldenor.app.data.api.dto.CategoryResponse
import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.EpisodeListItemDto
import com.meldenor.app.data.api.dto.HomeResponse
import com.meldenor.app.data.api.dto.PersonResponse
import com.meldenor.app.data.api.dto.ReviewsResponse
import com.meldenor.app.data.api.dto.RowPageResponse
import com.meldenor.app.data.api.dto.SearchResponse
import com.meldenor.app.data.api.dto.SeasonDto
import com.meldenor.app.data.api.dto.SeriesDetailResponse
import com.meldenor.app.data.api.dto.SimilarResponse
import com.meldenor.app.data.api.dto.WriteReviewRequest
import java.util.concurrent.CancellationException

/**
 * طبقة الريبو. بتلفّ نداءات الـAPI وتحوّل أي خطأ لـ Result بدل ما ينفجر التطبيق.
 */
class ContentRepository(
    private val api: ContentApi = ApiClient.content,
) {
    /**
     * Both conditions must hold, so an envelope with ok true but null data still fails, as UNKNOWN
     * unless the error object carries a code.
     */
    suspend fun home(): Result<HomeResponse> = runCatching {
        val env = api.home()
        if (env.ok && env.data != null) {
            env.data
        } else {
            // APP_UPDATE_REQUIRED → بنبلّغ شاشة "يلزم التحديث" الإلزامية
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            // Thrown inside runCatching, so it becomes the failure value rather than escaping; an
            // envelope without an error object yields code UNKNOWN and the fallback message.
            throw ApiException(
                code = env.error?.code ?: "UNKNOWN",
                message = env.error?.message ?: "حدث خطأ غير متوقع.",
            )
        }
    }.readable()

    /**
     * Same envelope check as home; an exception thrown by api.series itself, such as a network
     * error, is also caught by runCatching and converted by readable.
     */
    suspend fun series(id: Int): Result<SeriesDetailResponse> = runCatching {
        val env = api.series(id)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    /**
     * readable runs before map, so map touches only a success value and returns its seasons list;
     * a failure passes through with its converted exception.
     */
    suspend fun seasons(seriesId: Int): Result<List<SeasonDto>> =
        runCatching {
            val env = api.seasons(seriesId)
            if (env.ok && env.data != null) env.data
            else {
                if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
                throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
            }
        }.readable().map { it.seasons }

    /**
     * Like seasons, unwraps the payload to its episodes list only after failures are converted.
     */
    suspend fun episodes(seasonId: Int): Result<List<EpisodeListItemDto>> =
        runCatching {
            val env = api.episodes(seasonId)
            if (env.ok && env.data != null) env.data
            else {
                if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
                throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
            }
        }.readable().map { it.episodes }

    suspend fun episode(id: Int): Result<EpisodeDetailResponse> = runCatching {
        val env = api.episode(id)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    /**
     * The query is forwarded unchanged, with no trimming or empty check here.
     */
    suspend fun search(q: String): Result<SearchResponse> = runCatching {
        val env = api.search(q)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    suspend fun person(name: String): Result<PersonResponse> = runCatching {
        val env = api.person(name)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    /** صفحة من صف/تصنيف نوعي. */
    suspend fun row(rowId: Int, offset: Int, limit: Int = 30): Result<RowPageResponse> = runCatching {
        // offset and limit reach the server as given; limit is 30 unless the caller passes
        // another, and no range check is made here.
        val env = api.row(rowId, offset, limit)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    /** إعلانات هذا الـflavor. */
    suspend fun ads(flavor: String): Result<AdsConfigDto> = runCatching {
        val env = api.ads(flavor)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    /** كل العمل تحت تصنيف. */
    suspend fun category(key: String): Result<CategoryResponse> = runCatching {
        val env = api.category(key)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    /** فحص أقل نسخة مدعومة. */
    suspend fun appVersion(versionCode: Int): Result<AppVersionResponse> = runCatching {
        // The platform argument is fixed to "tv", so only versionCode varies between calls.
        val env = api.appVersion(versionCode, "tv")
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    suspend fun similar(seriesId: Int): Result<SimilarResponse> = runCatching {
        val env = api.similar(seriesId)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    suspend fun reviews(seriesId: Int): Result<ReviewsResponse> = runCatching {
        val env = api.reviews(seriesId)
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable()

    /**
     * Even this write needs non-null data in the envelope to succeed; the final map discards that
     * payload, leaving callers only success or failure.
     */
    suspend fun writeReview(seriesId: Int, rating: Int, text: String): Result<Unit> = runCatching {
        val env = api.writeReview(WriteReviewRequest(seriesId, rating, text))
        if (env.ok && env.data != null) env.data
        else {
            if (env.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(env.error?.code ?: "UNKNOWN", env.error?.message ?: "حدث خطأ غير متوقع.")
        }
    }.readable().map { }

    /**
     * onFailure rethrows a CancellationException out of the suspend function, so coroutine
     * cancellation propagates instead of becoming a failed Result. Any other failure reaches
     * recoverCatching, which throws whatever the one-argument readable returns for it.
     * recoverCatching catches that throw, so the Result stays a failure carrying the converted
     * exception, while success values pass through both calls untouched.
     */
    private fun <T> Result<T>.readable(): Result<T> =
        this.onFailure { if (it is CancellationException) throw it }
            .recoverCatching { throw readable(it) }
}
