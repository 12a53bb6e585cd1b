package com.meldenor.app.data.api

import com.meldenor.app.data.api.dto.ServerTimeResponse
import retrofit2.http.GET

/** Calls of the streaming service that need no account. */
interface StreamApi {
    /** The server's clock, for the signed-out client. */
    @GET("api/app/time.php")
    suspend fun serverTime(): ServerTimeResponse
}
