package com.meldenor.app.data.api

import com.meldenor.app.data.api.dto.AdsConfigDto
import com.meldenor.app.data.api.dto.ApiEnvelope
import com.meldenor.app.data.api.dto.AppVersionResponse
import com.meldenor.app.data.api.dto.CategoryResponse
import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.EpisodesResponse
import com.meldenor.app.data.api.dto.HomeResponse
import com.meldenor.app.data.api.dto.MessageResponse
import com.meldenor.app.data.api.dto.PersonResponse
import com.meldenor.app.data.api.dto.ReviewsResponse
import com.meldenor.app.data.api.dto.RowPageResponse
import com.meldenor.app.data.api.dto.SearchResponse
import com.meldenor.app.data.api.dto.SeasonsResponse
import com.meldenor.app.data.api.dto.SeriesDetailResponse
import com.meldenor.app.data.api.dto.SimilarResponse
import com.meldenor.app.data.api.dto.WriteReviewRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The catalogue: home, titles, seasons, episodes, search and the app's own settings. */
interface ContentApi {
    /**
     * Catalogue calls are protected, so they carry the bearer token and are renewed on 401.
     */
    @GET("api/content/home.php")
    suspend fun home(): ApiEnvelope<HomeResponse>

    @GET("api/content/series.php")
    suspend fun series(@Query("id") id: Int): ApiEnvelope<SeriesDetailResponse>

    @GET("api/content/seasons.php")
    suspend fun seasons(@Query("series_id") seriesId: Int): ApiEnvelope<SeasonsResponse>

    @GET("api/content/episodes.php")
    suspend fun episodes(@Query("season_id") seasonId: Int): ApiEnvelope<EpisodesResponse>

    @GET("api/content/episode.php")
    suspend fun episode(@Query("id") id: Int): ApiEnvelope<EpisodeDetailResponse>

    @GET("api/content/search.php")
    suspend fun search(@Query("q") q: String): ApiEnvelope<SearchResponse>

    @GET("api/content/person.php")
    suspend fun person(@Query("name") name: String): ApiEnvelope<PersonResponse>

    /**
     * offset and limit page through one row; RowPageResponse.hasMore says whether another page
     * exists.
     */
    @GET("api/content/row.php")
    suspend fun row(@Query("id") rowId: Int, @Query("offset") offset: Int, @Query("limit") limit: Int): ApiEnvelope<RowPageResponse>

    /**
     * Listed as anonymous, so it works before sign-in.
     */
    @GET("api/app/ads.php")
    suspend fun ads(@Query("flavor") flavor: String): ApiEnvelope<AdsConfigDto>

    @GET("api/content/category.php")
    suspend fun category(@Query("key") key: String): ApiEnvelope<CategoryResponse>

    /**
     * Anonymous, so the version check can run before sign-in.
     */
    @GET("api/app/version.php")
    suspend fun appVersion(@Query("version_code") versionCode: Int, @Query("platform") platform: String): ApiEnvelope<AppVersionResponse>

    @GET("api/content/similar.php")
    suspend fun similar(@Query("series_id") seriesId: Int): ApiEnvelope<SimilarResponse>

    @GET("api/content/reviews.php")
    suspend fun reviews(@Query("series_id") seriesId: Int): ApiEnvelope<ReviewsResponse>

    @POST("api/content/review_write.php")
    suspend fun writeReview(@Body body: WriteReviewRequest): ApiEnvelope<MessageResponse>
}
