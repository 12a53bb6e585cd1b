package com.meldenor.app.data.api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.meldenor.app.data.api.dto.RefreshRequest
import com.meldenor.app.data.api.dto.TokenResponse
import com.meldenor.app.data.local.SessionStore
import com.meldenor.app.data.repository.SessionNotice
import com.meldenor.pc.BuildInfo
import java.util.Base64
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

    /**
     * The server's address. The system property `kovi.api.base` points the client at another
     * server (Retrofit needs the trailing slash, added when missing); without it the built-in
     * address stays.
     */
    val BASE_URL: String = System.getProperty("kovi.api.base")?.let { if (it.endsWith("/")) it else "$it/" }
        ?: "https://app-service.example/"

    /**
     * Unknown keys are ignored and mistyped nulls fall back to defaults, so server-side additions
     * do not break decoding.
     */
    val json: Json = Json {
        // Unknown fields, absent nullables and invalid values for non-null defaulted fields do not
        // fail decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    @Volatile private var sessionStore: SessionStore? = null

    @Volatile private var retrofit: Retrofit? = null

    /** App version reported on every call. */
    @Volatile
    private var appVersionCode: Int = BuildInfo.VERSION_CODE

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
    val stream: StreamApi by lazy { retrofit().create(StreamApi::class.java) }

    fun authApi(): AuthApi = auth
    fun streamApi(): StreamApi = stream

    /**
     * The server's clock as seen from here: the offset of the server's time from this machine's,
     * set whenever the session changes, so that times the server hands out (link expiry) are
     * compared with its own clock rather than a wrong local one.
     */
    object Clock {
        @Volatile
        private var offsetMs: Long = 0

        fun rebase(offsetMs: Long) { this.offsetMs = offsetMs }

        /** The server's time now, in milliseconds. */
        fun now(): Long = System.currentTimeMillis() + offsetMs
    }

    fun init() {
        sessionStore = SessionStore()
    }

    /** The session store created by [init]. */
    fun sessionStore(): SessionStore =
        // Every authenticated request reaches this, so init() must run before the first API call.
        sessionStore ?: error("ApiClient.init() was not called from main()")

    /** Attaches the versionCode + platform headers every request should carry. */
    internal fun Request.Builder.identify(): Request.Builder = apply {
        // A non-positive version code omits the header rather than sending an invalid value.
        if (appVersionCode > 0) header("X-App-Version", appVersionCode.toString())
        header("X-App-Platform", "pc")
        header("User-Agent", "KOVI-PC/${BuildInfo.VERSION_NAME} (Windows)")
    }

    // ── internals ────────────────────────────────────────────────────────

    /**
     * callTimeout is longer here than for refresh because one call may include a renewal plus a
     * retry.
     */
    private fun retrofit(): Retrofit {
        retrofit?.let { return it }
        // Double-checked so concurrent first calls build only one Retrofit and one dispatcher.
        synchronized(this) {
            retrofit?.let { return it }

            val logging = HttpLoggingInterceptor().apply {
                // Basic logging only when the kovi.debug system property is "true".
                // Only BASIC logging is ever enabled, so headers and bodies such as tokens are not
                // written out.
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
                        runBlocking { sessionStore().clearIfAccessToken(rejectedToken) }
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

    /**
     * The human-readable `error.message` from an API error body, if there is one. The body is read
     * once by the caller and shared, since an error body can be consumed only once.
     */
    private fun serverMessage(raw: String?): String? = runCatching {
        val body = raw ?: return null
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
        renewSnapshot(staleToken, snapshot, { refreshToken -> refreshApi.refresh(RefreshRequest(refreshToken)).data }) { refreshToken, tokens ->
            store.applyRefresh(refreshToken, tokens.accessToken, tokens.refreshToken, tokens.user)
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
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            val verdict = classifyRefreshFailure(e.code(), body)
            // Only a 403 that is a server verdict sets the sign-out notice; a 401 verdict still
            // signs out but silently. The server's own error message wins over the fallback text.
            if (e.code() == 403 && verdict == Renewal.Rejected) {
                // A 403 on refresh still ends as Rejected below; the notice only explains why to
                // the user.
                SessionNotice.message.value = serverMessage(body) ?: SessionNotice.SUBSCRIPTION_ENDED
            }
            // Only a server verdict on 401 or 403 counts as a rejection; timeouts, 5xx, parse
            // failures and bodies from anything but the server leave the stored tokens intact.
            return verdict
        } catch (_: Exception) {
            return Renewal.Unavailable
        }

        // A null refresh result is treated like a transient failure, not a rejection.
        val refreshedToken = refreshed?.accessToken
        // A renewed token for a different identity is never applied or replayed; the original 401
        // passes through instead.
        if (refreshedToken.isNullOrBlank() || !SessionIdentity.same(staleToken, refreshedToken)) {
            return Renewal.Unavailable
        }
        // If the store declines the update, the new token is not used for the replay.
        return if (applyRefresh(refreshToken, refreshed)) Renewal.Fresh(refreshedToken) else Renewal.Unavailable
    }

    /**
     * Only an explicit session rejection may erase the existing tokens: the refresh is rejected
     * only when the server answered 401 or 403 with its error shape (see [isServerVerdict]);
     * anything else is Unavailable.
     */
    internal fun classifyRefreshFailure(code: Int, body: String?): Renewal = when (code) {
        401, 403 -> if (isServerVerdict(body)) Renewal.Rejected else Renewal.Unavailable
        else -> Renewal.Unavailable
    }

    /**
     * "Is this body the server's error shape?"
     *
     * Required shape: a JSON object with an `error` object that has a
     * non-blank `code`. A missing body, non-JSON, or any other shape
     * is not a verdict.
     */
    internal fun isServerVerdict(body: String?): Boolean =
        try {
            // A null body becomes an empty string, which fails to parse and lands in the catch as
            // false.
            val root = json.parseToJsonElement(body.orEmpty())
            val error = (root as? JsonObject)?.get("error") as? JsonObject
            val code = error?.get("code") as? JsonPrimitive
            // For example {"error":{"code":"expired"}} is a verdict; {"error":{"code":""}} or
            // {"error":"x"} is not.
            code != null && code.content.isNotBlank()
        } catch (e: Throwable) {
            false
        }
}

/**
 * Tells whether two access tokens belong to the same account. Tokens carry a JWT-style payload
 * (`header.payload.signature`, base64url JSON with the account id in `sub`); the payload is read
 * without a key, only to compare identities, never to trust it.
 */
object SessionIdentity {
    fun same(stale: String?, other: String): Boolean {
        val staleSubject = subject(stale ?: return false) ?: return false
        return staleSubject == subject(other)
    }

    private fun subject(token: String): String? = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8)
        ((ApiClient.json.parseToJsonElement(payload) as JsonObject)["sub"] as JsonPrimitive).content
    }.getOrNull()
}
