package com.meldenor.app.data.api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.meldenor.app.data.api.dto.TokenResponse
import com.meldenor.app.data.local.SessionStore
import com.meldenor.app.data.repository.SessionNotice
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * ApiClient — OkHttp + Retrofit singleton for the Desktop app.
 *
 * It identifies the client with the X-App-Version and X-App-Platform headers, attaches the
 * stored bearer token, and renews the session when a protected request is answered with 401,
 * one renewal at a time; refresh outcomes other than an explicit rejection leave the stored
 * session intact for a later retry.
 *
 * Call [init] once from `main()` before any request is made.
 */
object ApiClient {

    const val BASE_URL = "https://app-service.example/"

    /**
     * Unknown keys are ignored and mistyped nulls fall back to defaults, so server-side additions
     * do not break decoding.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    @Volatile private var sessionStore: SessionStore? = null

    @Volatile private var retrofit: Retrofit? = null

    @Volatile
    private var appVersionCode: Int = 1001

    private val ANONYMOUS_ENDPOINTS = listOf(
        "/api/auth/login.php",
        "/api/auth/signup.php",
        "/api/auth/verify_otp.php",
        "/api/auth/resend_otp.php",
        "/api/auth/forgot_password.php",
        "/api/auth/reset_password.php",
        "/api/auth/refresh.php",
        "/api/auth/pair_start.php",
        "/api/auth/pair_poll.php",
        "/api/app/version.php",
        "/api/app/ads.php",
    )

    /** Serializes the single critical section that performs network I/O while renewing the session. */
    private val refreshLock = Mutex()

    /**
     * A separate client without the auth interceptors, so the refresh call never carries a bearer
     * token and never re-enters renewal while refreshLock is held.
     */
    internal val refreshApi: AuthApi by lazy {
        val refreshClient = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response =
                    chain.proceed(chain.request().newBuilder().identify().build())
            })
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(refreshClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AuthApi::class.java)
    }

    val auth: AuthApi by lazy { retrofit().create(AuthApi::class.java) }
    val content: ContentApi by lazy { retrofit().create(ContentApi::class.java) }
    val user: UserApi by lazy { retrofit().create(UserApi::class.java) }

    fun init() {
        sessionStore = SessionStore()
    }

    /** The session store created by [init]. */
    fun sessionStore(): SessionStore =
        sessionStore ?: error("ApiClient.init() was not called from main()")

    /** Attaches the versionCode + platform headers every request should carry. */
    internal fun Request.Builder.identify(): Request.Builder = apply {
        // A non-positive version code omits the header rather than sending an invalid value.
        if (appVersionCode > 0) header("X-App-Version", appVersionCode.toString())
        header("X-App-Platform", "pc")
        header("User-Agent", "KOVI-PC/1.0.1 (Windows)")
    }

    // ── internals ────────────────────────────────────────────────────────

    private fun retrofit(): Retrofit {
        retrofit?.let { return it }
        // Double-checked so concurrent first calls build only one Retrofit and one dispatcher.
        synchronized(this) {
            retrofit?.let { return it }

            val logging = HttpLoggingInterceptor().apply {
                // Basic logging only when the kovi.debug system property is "true".
                level = if (System.getProperty("kovi.debug") == "true") {
                    HttpLoggingInterceptor.Level.BASIC
                } else {
                    HttpLoggingInterceptor.Level.NONE
                }
            }

            val authInterceptor = Interceptor { chain ->
                val req = chain.request()
                val requestPath = req.url.encodedPath
                // Matched by suffix of the encoded path, so the endpoints stay anonymous under any
                // base path prefix.
                val isPublic = ANONYMOUS_ENDPOINTS.any { requestPath.endsWith(it) }

                val builder = req.newBuilder().identify()
                if (!isPublic) {
                    // The interceptor runs on an OkHttp worker thread, so blocking here to read
                    // the suspend store does not stall a coroutine dispatcher.
                    val token = runBlocking { sessionStore().getTokenSnapshot().accessToken }
                    if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
                }
                chain.proceed(builder.build())
            }

            /**
             * Renews the session when a protected request is answered with 401, one renewal
             * at a time, then replays with the renewed bearer token. A rejected renewal
             * clears the session; an unavailable one passes the 401 through unchanged.
             */
            val authFailureInterceptor = Interceptor { chain ->
                val request = chain.request()
                val response = chain.proceed(request)
                val requestPath = request.url.encodedPath
                val isProtected = ANONYMOUS_ENDPOINTS.none { requestPath.endsWith(it) }

                // Anonymous endpoints, including refresh itself, never trigger renewal, so a 401
                // from refresh.php cannot recurse into another refresh.
                if (response.code != 401 || !isProtected) return@Interceptor response

                // The token actually sent, not the stored one, identifies which session was
                // rejected; null when the request went out without one.
                val rejectedToken = request.header("Authorization")?.removePrefix("Bearer ")
                val renewal = runBlocking { renewAccessToken(rejectedToken) }
                when (renewal) {
                    is Renewal.Fresh -> {
                        // The 401 body must be closed before proceeding again on the same chain,
                        // or OkHttp rejects the second proceed.
                        response.close()
                        chain.proceed(
                            request.newBuilder()
                                .header("Authorization", "Bearer ${renewal.token}")
                                .build()
                        )
                    }
                    Renewal.Rejected -> {
                        // The rejected token is passed so the store can tell whether the session
                        // it would clear is still the one that failed.
                        runBlocking { sessionStore().clearSession(rejectedToken) }
                        response
                    }
                    Renewal.Unavailable -> response
                }
            }

            // At most 32 concurrent requests overall and 12 per host.
            val dispatcher = Dispatcher().apply {
                maxRequests = 32
                maxRequestsPerHost = 12
            }

            // Interceptor order matters: authInterceptor adds the bearer before
            // authFailureInterceptor sees the response, and logging sits innermost so each replay
            // is logged too.
            val client = OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .addInterceptor(authInterceptor)
                .addInterceptor(authFailureInterceptor)
                .addInterceptor(logging)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .callTimeout(75, TimeUnit.SECONDS)
                .build()

            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .also { retrofit = it }
        }
    }

    /** The human-readable `error.message` from an API error body, if there is one. */
    private fun serverMessage(e: HttpException): String? = runCatching {
        val body = e.response()?.errorBody()?.string() ?: return null
        // Any body that is not a JSON object with an error object yields null; parse exceptions
        // are swallowed by runCatching.
        val root = Json.parseToJsonElement(body) as? JsonObject ?: return null
        val error = root["error"] as? JsonObject ?: return null
        (error["message"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /** The result of the one renewal performed for a rejected request. */
    sealed interface Renewal {
        data class Fresh(val token: String) : Renewal
        data object Rejected : Renewal
        data object Unavailable : Renewal
    }

    /** Performs at most one session renewal under the shared lock. */
    internal suspend fun renewAccessToken(staleToken: String?): Renewal = refreshLock.withLock {
        val store = sessionStore()
        val snapshot = store.getTokenSnapshot()
        renewSnapshot(staleToken, snapshot, { refreshToken -> refreshApi.refresh(refreshToken) }) { refreshToken, tokens ->
            store.applyRefresh(refreshToken, tokens)
        }
    }

    /**
     * Applies the refresh policy to [snapshot] with injected network and store
     * effects. If the stored token already differs from [staleToken], it is reused
     * when it belongs to the same identity; otherwise the result is unavailable.
     */
    internal suspend fun renewSnapshot(
        staleToken: String?,
        snapshot: SessionStore.TokenSnapshot,
        requestRefresh: suspend (String) -> TokenResponse?,
        applyRefresh: suspend (String, TokenResponse) -> Boolean,
    ): Renewal {
        val currentToken = snapshot.accessToken
        // Another call already renewed the session while this one waited on the lock, so the
        // stored token is reused instead of spending the refresh token a second time.
        if (!currentToken.isNullOrBlank() && currentToken != staleToken) {
            return if (SessionIdentity.same(staleToken, currentToken)) Renewal.Fresh(currentToken) else Renewal.Unavailable
        }

        val refreshToken = snapshot.refreshToken
        // With no refresh token there is nothing to renew with, so the session is treated as
        // rejected.
        if (refreshToken.isNullOrBlank()) return Renewal.Rejected

        val refreshed = try {
            requestRefresh(refreshToken)
        } catch (e: HttpException) {
            // On 403, surface the server's error message, or a subscription notice if it sent none.
            if (e.code() == 403) {
                // A 403 on refresh still ends as Rejected below; the notice only explains why to
                // the user.
                SessionNotice.message.value = serverMessage(e)
                    ?: "انتهى اشتراكك — نسخة الكمبيوتر للمشتركين. جدّده من تطبيق KOVI على جوالك ثم سجّل الدخول هنا."
            }
            // Only 401 and 403 count as a rejection; timeouts, 5xx and parse failures leave the
            // stored tokens intact.
            return classifyRefreshFailure(e.code())
        } catch (_: Exception) {
            return Renewal.Unavailable
        }

        val refreshedToken = refreshed?.accessToken
        // A renewed token for a different identity is never applied or replayed; the original 401
        // passes through instead.
        if (refreshedToken.isNullOrBlank() || !SessionIdentity.same(staleToken, refreshedToken)) {
            return Renewal.Unavailable
        }
        // If the store declines the update, the new token is not used for the replay.
        return if (applyRefresh(refreshToken, refreshed)) Renewal.Fresh(refreshedToken) else Renewal.Unavailable
    }

    /** Only an explicit session rejection may erase the existing tokens. */
    internal fun classifyRefreshFailure(code: Int): Renewal = when (code) {
        401, 403 -> Renewal.Rejected
        else -> Renewal.Unavailable
    }
}
