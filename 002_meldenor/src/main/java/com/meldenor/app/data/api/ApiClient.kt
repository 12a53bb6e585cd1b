package com.meldenor.app.data.api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.meldenor.app.data.api.dto.TokenResponse
import com.meldenor.app.data.local.SessionStore
import com.meldenor.app.data.repository.SessionNotice
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

object ApiClient {

    const val BASE_URL = "https://media-portal.example/"

    /** Tolerant by default. */
    val json: Json = Json {
        // Unknown fields, absent nullables and invalid values for non-null defaulted fields do not
        // fail decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    @Volatile
    private var sessionStore: SessionStore? = null

    /** Call once from `main()`. */
    fun init() {
        sessionStore = SessionStore()
    }

    /**
     * Every authenticated request reaches this, so init() must run before the first API call.
     */
    fun sessionStore(): SessionStore =
        checkNotNull(sessionStore) { "ApiClient.init() was not called from main()" }

    /** App version reported on every call. */
    @Volatile
    private var appVersionCode: Int = 1005

    internal fun Request.Builder.identify(): Request.Builder = apply {
        // A zero or negative version code omits the header instead of sending it.
        if (appVersionCode > 0) header("X-App-Version", appVersionCode.toString())
        header("X-App-Platform", "pc")
        header("User-Agent", "KOVI-PC/1.0.5 (Windows)")
    }

    // ── Interceptors ──

    private val authInterceptor = Interceptor { chain ->
        val req = chain.request()
        val path = req.url.encodedPath
        // Matching by path suffix, so the list entries must include the full file name.
        val skip = ANONYMOUS_ENDPOINTS.any { path.endsWith(it) }
        val builder = req.newBuilder().identify()
        if (!skip) {
            // Interceptors run on OkHttp threads, so the suspend store call is bridged with
            // runBlocking.
            val token = runBlocking { sessionStore().getAccessToken() }
            // A missing or blank token sends the request without Authorization rather than failing
            // it.
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        }
        chain.proceed(builder.build())
    }

    private val authFailureInterceptor = Interceptor { chain ->
        val req = chain.request()
        val resp = chain.proceed(req)
        val path = req.url.encodedPath
        val isAuthenticatedEndpoint = ANONYMOUS_ENDPOINTS.none { path.endsWith(it) }
        // Only 401 on an authenticated endpoint triggers renewal; a 401 from login or refresh is
        // returned as is, so refresh can never recurse into itself.
        if (resp.code != 401 || !isAuthenticatedEndpoint) return@Interceptor resp

        val staleToken = req.header("Authorization")?.removePrefix("Bearer ")
        when (val renewal = runBlocking { renewAccessToken(staleToken) }) {
            is Renewal.Fresh -> {
                // The failed response must be closed before the retry, or its connection stays
                // held.
                resp.close()
                chain.proceed(
                    req.newBuilder()
                        .header("Authorization", "Bearer ${renewal.token}")
                        .build(),
                )
            }
            // Only a server-verdicted refresh rejection signs the account out.
            Renewal.Rejected -> {
                // Clearing is passed the stale token so storage can tell which session it is
                // removing.
                runBlocking { sessionStore().clearTokens(staleToken) }
                resp
            }
            // Network errors, timeouts and non-verdict failures keep the tokens and just return
            // the original 401.
            Renewal.Unavailable -> resp
        }
    }

    sealed interface Renewal {
        data class Fresh(val token: String) : Renewal
        data object Rejected : Renewal
        data object Unavailable : Renewal
    }

    /** Serialises all renewal attempts so only one refresh runs at a time. */
    private val refreshLock = kotlinx.coroutines.sync.Mutex()

    /**
     * The lock plus the snapshot check inside renewSnapshot let concurrent 401s share one refresh:
     * later callers find a new access token already stored and reuse it.
     */
    private suspend fun renewAccessToken(staleToken: String?): Renewal = refreshLock.withLock {
        val store = sessionStore()
        renewSnapshot(
            staleToken = staleToken,
            snapshot = store.getTokenSnapshot(),
            requestRefresh = { store.requestTokenRefresh(it) },
            applyRefresh = { refresh, tokens -> store.applyTokenRefresh(refresh, tokens) },
        )
    }

    /**
     * The snapshot decision, with the server call and token storage injected.
     * A stored access token that differs from [staleToken] is checked first;
     * otherwise the stored refresh token is exchanged at the server.
     */
    internal suspend fun renewSnapshot(
        staleToken: String?,
        snapshot: SessionStore.TokenSnapshot,
        requestRefresh: suspend (refreshToken: String) -> TokenResponse?,
        applyRefresh: suspend (refreshToken: String, tokens: TokenResponse) -> Boolean,
    ): Renewal {
        val current = snapshot.accessToken
        // A stored token differing from the one sent means another call already renewed; it is
        // reused only if SessionIdentity matches it to the sent one, otherwise the call fails as
        // Unavailable without touching the server.
        if (!current.isNullOrBlank() && current != staleToken) {
            return if (SessionIdentity.same(staleToken, current)) Renewal.Fresh(current) else Renewal.Unavailable
        }
        val refreshToken = snapshot.refreshToken
        // No refresh token means the session cannot be recovered, so it counts as a rejection.
        if (refreshToken.isNullOrBlank()) return Renewal.Rejected
        val tokens = try {
            requestRefresh(refreshToken)
        } catch (e: retrofit2.HttpException) {
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            val verdict = classifyRefreshFailure(e.code(), body)
            // Only a 403 that is a server verdict sets the sign-out notice; a 401 verdict still
            // signs out but silently. The server's own error message wins over the fallback text.
            if (e.code() == 403 && verdict == Renewal.Rejected) {
                SessionNotice.message.value = serverMessage(body)
                    ?: "انتهى اشتراكك — نسخة الكمبيوتر للمشتركين. جدّده من تطبيق KOVI على جوالك ثم سجّل الدخول هنا."
            }
            return verdict
        } catch (e: Exception) {
            return Renewal.Unavailable
        }
        // A null refresh result is treated like a transient failure, not a rejection.
        if (tokens == null) return Renewal.Unavailable
        val freshToken = tokens.accessToken
        // The new token is only accepted when SessionIdentity matches it to the one sent.
        if (freshToken.isNullOrBlank() || !SessionIdentity.same(staleToken, freshToken)) {
            return Renewal.Unavailable
        }
        // If storage refuses the new tokens, the caller is not handed a token that was never
        // saved.
        if (!applyRefresh(refreshToken, tokens)) return Renewal.Unavailable
        return Renewal.Fresh(freshToken)
    }

    /**
     * Classifier for a failed `/auth/refresh`: the refresh is rejected only
     * when the server answered 401 or 403 with its error shape
     * (see [isServerVerdict]); anything else is Unavailable.
     */
    internal fun classifyRefreshFailure(code: Int, body: String?): Renewal =
        if (code != 401 && code != 403) Renewal.Unavailable
        else if (isServerVerdict(body)) Renewal.Rejected
        else Renewal.Unavailable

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
            val error = (root as? kotlinx.serialization.json.JsonObject)
                ?.get("error") as? kotlinx.serialization.json.JsonObject
            val code = error?.get("code") as? kotlinx.serialization.json.JsonPrimitive
            // For example {"error":{"code":"expired"}} is a verdict; {"error":{"code":""}} or
            // {"error":"x"} is not.
            code != null && code.content.isNotBlank()
        } catch (e: Throwable) {
            false
        }

    private fun serverMessage(raw: String?): String? = try {
        // Parsed with the default strict Json rather than the tolerant instance; any parse error
        // yields null.
        val msg = Json.parseToJsonElement(raw ?: return null)
            .let { it as? kotlinx.serialization.json.JsonObject }
            ?.get("error")
            ?.let { it as? kotlinx.serialization.json.JsonObject }
            ?.get("message")
            ?.let { it as? kotlinx.serialization.json.JsonPrimitive }
            ?.content
        msg?.takeIf { it.isNotBlank() }
    } catch (e: Throwable) {
        null
    }

    private val logging: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            // Only BASIC logging is ever enabled, so headers and bodies such as tokens are not
            // written out.
            level = if (System.getProperty("kovi.debug") == "true") {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
    }

    // ── Retrofit factory ──

    private val refreshApi: AuthApi by lazy {
        // The refresh client has no auth or auth-failure interceptor, so a refresh call never
        // carries a stale bearer token or re-enters renewal while the lock is held.
        val client = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain -> chain.proceed(chain.request().newBuilder().identify().build()) })
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AuthApi::class.java)
    }

    /**
     * callTimeout is longer here than for refresh because one call may include a renewal plus a
     * retry.
     */
    private val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
            // Raise OkHttp's default concurrency limits.
            .dispatcher(
                okhttp3.Dispatcher().apply {
                    maxRequests = 32
                    maxRequestsPerHost = 12
                }
            )
            .addInterceptor(authInterceptor)
            .addInterceptor(authFailureInterceptor)
            .addInterceptor(logging)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(75, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    // ── API accessors ──

    val auth: AuthApi by lazy { retrofit.create(AuthApi::class.java) }
    val content: ContentApi by lazy { retrofit.create(ContentApi::class.java) }
    val user: UserApi by lazy { retrofit.create(UserApi::class.java) }

    // Endpoints called without an access token.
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
}
