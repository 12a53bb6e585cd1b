// Stand-in for the streaming service's API server, which can't be had here: a small working
// replacement written from the client's own calls (the Retrofit interfaces in app/data/api), on
// this machine's loopback address only. It answers with the client's DTO classes, so the wire
// format matches by construction. Accounts with plain passwords, one-time codes written to the
// log (its stand-in for mail), HMAC-signed expiring tokens, one session per account and platform,
// device pairing, the catalogue of stubs/catalog.json with search, each account's lists, and the
// media of stubs/media/ with range requests. Ads, Google sign-in and payments are plain stand-ins.
// Started by the tests (com.meldenor.testing.Backend) or by hand: see main() below.
package com.meldenor.stub

import com.meldenor.app.data.api.dto.AdsConfigDto
import com.meldenor.app.data.api.dto.AppVersionResponse
import com.meldenor.app.data.api.dto.CategoryResponse
import com.meldenor.app.data.api.dto.DeviceDto
import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.EpisodeListItemDto
import com.meldenor.app.data.api.dto.EpisodesResponse
import com.meldenor.app.data.api.dto.ForgotPasswordRequest
import com.meldenor.app.data.api.dto.GoogleSignInRequest
import com.meldenor.app.data.api.dto.HistoryGroupDto
import com.meldenor.app.data.api.dto.HistoryItemDto
import com.meldenor.app.data.api.dto.HistoryResponse
import com.meldenor.app.data.api.dto.HistoryUpdateRequest
import com.meldenor.app.data.api.dto.HomeItemDto
import com.meldenor.app.data.api.dto.HomeResponse
import com.meldenor.app.data.api.dto.HomeRowDto
import com.meldenor.app.data.api.dto.LikeRequest
import com.meldenor.app.data.api.dto.LikeStatusResponse
import com.meldenor.app.data.api.dto.LoginRequest
import com.meldenor.app.data.api.dto.LogoutRequest
import com.meldenor.app.data.api.dto.MeResponse
import com.meldenor.app.data.api.dto.MessageResponse
import com.meldenor.app.data.api.dto.NotificationsResponse
import com.meldenor.app.data.api.dto.PairApproveRequest
import com.meldenor.app.data.api.dto.PairApproveResponse
import com.meldenor.app.data.api.dto.PairPollRequest
import com.meldenor.app.data.api.dto.PairPollResponse
import com.meldenor.app.data.api.dto.PairStartRequest
import com.meldenor.app.data.api.dto.PairStartResponse
import com.meldenor.app.data.api.dto.PaymentRequestRequest
import com.meldenor.app.data.api.dto.PaymentRequestResponse
import com.meldenor.app.data.api.dto.PaymentStatusResponse
import com.meldenor.app.data.api.dto.PersonResponse
import com.meldenor.app.data.api.dto.PushTokenRequest
import com.meldenor.app.data.api.dto.RebaseResponse
import com.meldenor.app.data.api.dto.RefreshRequest
import com.meldenor.app.data.api.dto.ResendOtpRequest
import com.meldenor.app.data.api.dto.ResetPasswordRequest
import com.meldenor.app.data.api.dto.ReviewDto
import com.meldenor.app.data.api.dto.ReviewsResponse
import com.meldenor.app.data.api.dto.RowPageResponse
import com.meldenor.app.data.api.dto.SeasonDto
import com.meldenor.app.data.api.dto.SeasonsResponse
import com.meldenor.app.data.api.dto.SeriesDetailResponse
import com.meldenor.app.data.api.dto.ServerTimeResponse
import com.meldenor.app.data.api.dto.SignupRequest
import com.meldenor.app.data.api.dto.SignupResponse
import com.meldenor.app.data.api.dto.SimilarResponse
import com.meldenor.app.data.api.dto.StreamQualityDto
import com.meldenor.app.data.api.dto.SubscriptionDto
import com.meldenor.app.data.api.dto.TokenResponse
import com.meldenor.app.data.api.dto.UserDto
import com.meldenor.app.data.api.dto.VerifyOtpRequest
import com.meldenor.app.data.api.dto.WatchlistAddRequest
import com.meldenor.app.data.api.dto.WatchlistItemDto
import com.meldenor.app.data.api.dto.WatchlistResponse
import com.meldenor.app.data.api.dto.WriteReviewRequest
import com.meldenor.app.data.repository.SessionNotice
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * The replacement API server. [start] runs it; the `var`s and the functions under "test hooks"
 * are for tests and the developer, never reachable over HTTP but for setSubscription, which a run
 * by hand calls as `POST /stub/subscription`. No account starts subscribed.
 *
 * Rules: a protected path without a valid, unexpired access token of a live session answers 401
 * with the error envelope; an `X-App-Version` below the minimum answers 426 with code
 * `APP_UPDATE_REQUIRED` on every API path except version.php and time.php.
 */
class ApiServer private constructor(
    private val catalog: Catalog,
    private val mediaDir: File,
    private val dataDir: File?,
    port: Int,
) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val lock = Any()
    private val state: State = dataDir?.let { File(it, "state.json") }?.takeIf { it.isFile }
        ?.let { stubJson.decodeFromString(State.serializer(), it.readText()) } ?: State()
    private val outbox = ConcurrentHashMap<String, String>()
    private val downloads = Files.createTempDirectory("kovi-stub-download").toFile().apply { deleteOnExit() }

    /** The address the client is pointed at, with the trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    /** Access token lifetime in seconds (`-Dkovi.stub.tokenTtl`, 15 minutes by default). */
    @Volatile var tokenTtlSeconds: Long = System.getProperty("kovi.stub.tokenTtl")?.toLongOrNull() ?: 900

    /** Lifetime of the episode links handed out, in seconds. */
    @Volatile var linkTtlSeconds: Long = 6 * 3600

    /** Lifetime of a pairing code, in seconds. */
    @Volatile var pairTtlSeconds: Long = 300

    /** Added to this machine's clock: the server's "now" (tokens, links, codes). */
    @Volatile var clockOffsetMs: Long = 0

    /** Newest release (`-Dkovi.stub.latestVersion`, else the data file). */
    @Volatile var latestVersionCode: Int =
        System.getProperty("kovi.stub.latestVersion")?.toIntOrNull() ?: catalog.file.app.latestVersionCode

    /**
     * Oldest release still served (`-Dkovi.stub.minVersion`, else the data file); the PC build is
     * 1004, so a minimum of 1005 forces the update and answers every other call with 426.
     */
    @Volatile var minVersionCode: Int =
        System.getProperty("kovi.stub.minVersion")?.toIntOrNull() ?: catalog.file.app.minVersionCode

    /** The next this many refresh calls answer a bare 503, as an unreachable auth backend would. */
    @Volatile var refreshOutages: Int = 0

    private val routes = HashMap<String, Route>()

    private class Route(val anonymous: Boolean, val raw: Boolean, val handler: (Call, Account?, Session?) -> Any)

    init {
        for (seed in catalog.file.accounts) if (state.account(seed.email) == null) {
            state.accounts += Account(
                state.newId(), seed.email.lowercase(), seed.name, password = seed.password,
            )
        }
        installer()
        authRoutes()
        contentRoutes()
        userRoutes()
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "kovi-stub").apply { isDaemon = true } }
        http.createContext("/api/") { ex -> api(ex) }
        http.createContext("/media/") { ex -> ex.sendFile(File(mediaDir, ex.requestURI.path.removePrefix("/media/").substringAfterLast('/'))) }
        http.createContext("/download/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            ex.sendFile(if (name == installerName()) installer() else File(downloads, name))
        }
        // For a run by hand: setSubscription as a call, {"email": …, "active": true|false}. Nothing in
        // the program calls it.
        http.createContext("/stub/subscription") { ex ->
            try {
                if (ex.requestMethod != "POST") fail(405, "METHOD_NOT_ALLOWED", "طريقة الطلب غير مدعومة.")
                val r = Call(ex, ex.requestBody.readBytes().toString(Charsets.UTF_8)).read<SubscriptionChange>()
                if (synchronized(lock) { state.account(r.email) } == null) fail(404, "ACCOUNT_NOT_FOUND", "لا يوجد حساب بهذا البريد.")
                setSubscription(r.email, r.active)
                ex.sendJson(200, okEnvelope(json(r)))
            } catch (f: Failure) {
                ex.sendJson(f.status, errorEnvelope(f.code, f.message.orEmpty()))
            }
        }
        http.createContext("/") { ex -> ex.sendJson(404, errorEnvelope("NOT_FOUND", "المطلوب غير موجود.")) }
        http.start()
    }

    fun stop() = http.stop(0)

    // ── test hooks ───────────────────────────────────────────────────────

    /** The last one-time code "mailed" to [email]. */
    fun lastOtp(email: String): String? = outbox[email.trim().lowercase()]

    /** Marks the account's latest payment request paid and starts its subscription; false without one. */
    fun markPaid(email: String): Boolean = synchronized(lock) {
        val acc = state.account(email) ?: return false
        val p = state.payments.lastOrNull { it.accountId == acc.id } ?: return false
        p.paid = true
        val days = if (p.billing == "yearly") 365L else 30L
        acc.subscription = Subscription(true, p.billing, LocalDate.ofInstant(Instant.ofEpochMilli(now()), ZoneOffset.UTC).plusDays(days).toString())
        save()
        true
    }

    /** Starts or ends [email]'s subscription (an ended one is refused at the next renewal). */
    fun setSubscription(email: String, active: Boolean) = synchronized(lock) {
        state.account(email)?.let { it.subscription = it.subscription.copy(active = active) }
        save()
    }

    /** Moves the server's clock [seconds] forward, e.g. past the access tokens' expiry. */
    fun advanceClock(seconds: Long) { clockOffsetMs += seconds * 1000 }

    // ── plumbing ─────────────────────────────────────────────────────────

    private fun now() = System.currentTimeMillis() + clockOffsetMs

    private fun route(method: String, path: String, anonymous: Boolean = false, raw: Boolean = false, handler: (Call, Account?, Session?) -> Any) {
        routes["$method $path"] = Route(anonymous, raw, handler)
    }

    private fun api(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val call = Call(ex, ex.requestBody.readBytes().toString(Charsets.UTF_8))
        try {
            val route = routes["${call.method} $path"]
                ?: if (routes.keys.any { it.endsWith(" $path") }) fail(405, "METHOD_NOT_ALLOWED", "طريقة الطلب غير مدعومة.")
                else fail(404, "NOT_FOUND", "المطلوب غير موجود.")
            val version = call.header("X-App-Version")?.toIntOrNull()
            if (version != null && version < minVersionCode && path != "api/app/version.php" && path != "api/app/time.php") {
                fail(426, "APP_UPDATE_REQUIRED", "يلزم تحديث التطبيق إلى آخر إصدار.")
            }
            if (path == "api/auth/refresh.php" && refreshOutages > 0) {
                refreshOutages--
                return ex.sendText(503, "Service Unavailable", "text/plain")
            }
            val data = synchronized(lock) {
                try {
                    val session = if (route.anonymous) null else authenticate(call)
                    route.handler(call, session?.let { state.account(it.accountId) }, session)
                } finally {
                    if (call.method != "GET") save()
                }
            }
            val out = data as? JsonElement ?: error("handler answered ${data::class}")
            ex.sendJson(200, if (route.raw) out else okEnvelope(out))
        } catch (f: Failure) {
            ex.sendJson(f.status, errorEnvelope(f.code, f.message.orEmpty()))
        } catch (e: Exception) {
            e.printStackTrace()
            ex.sendJson(500, errorEnvelope("SERVER_ERROR", "خطأ في الخادم."))
        }
    }

    private inline fun <reified T> json(value: T): JsonElement = stubJson.encodeToJsonElement(value)

    private fun save() {
        val dir = dataDir ?: return
        dir.mkdirs()
        File(dir, "state.json").writeText(stubJson.encodeToString(State.serializer(), state))
    }

    /** The release name of the newest version code, e.g. 1005 → "1.0.5". */
    private fun versionName() = maxOf(latestVersionCode, minVersionCode).let { "${it / 1000}.${it / 100 % 10}.${it % 100}" }

    private fun installerName() = "kovi-pc-${versionName()}.exe"

    /** A stand-in installer of the newest release: the MZ header of a Windows program, padded past 5 MB. */
    private fun installer(): File = synchronized(downloads) {
        File(downloads, installerName()).also { f ->
            if (!f.isFile) RandomAccessFile(f.apply { deleteOnExit() }, "rw").use {
                it.write("MZ".toByteArray())
                it.setLength(5L * 1024 * 1024 + 4096)
            }
        }
    }

    // ── tokens and sessions ──────────────────────────────────────────────

    private val okField = mapOf("ok" to JsonPrimitive(true))

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    /** `header.payload.signature` with `sub` (account id), `sid`, `iat` and `exp` in seconds, HMAC-SHA256 signed. */
    private fun accessToken(s: Session): String {
        val iat = now() / 1000
        val head = b64("""{"alg":"HS256","typ":"JWT"}""")
        val payload = b64(buildJsonObject {
            put("sub", s.accountId.toString()); put("sid", s.id); put("iat", iat); put("exp", iat + tokenTtlSeconds)
        }.toString())
        return "$head.$payload.${sign(state.secret, "$head.$payload")}"
    }

    private fun authenticate(call: Call): Session {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: fail(401, "TOKEN_MISSING", "سجّل الدخول أولاً.")
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(sign(state.secret, "${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) {
            fail(401, "TOKEN_INVALID", "انتهت الجلسة — سجّل الدخول من جديد.")
        }
        val claims = stubJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        if (claims.getValue("exp").jsonPrimitive.long <= now() / 1000) fail(401, "TOKEN_EXPIRED", "انتهت صلاحية الجلسة.")
        val sid = claims.getValue("sid").jsonPrimitive.long.toInt()
        val session = state.sessions.firstOrNull { it.id == sid } ?: fail(401, "TOKEN_INVALID", "انتهت الجلسة — سجّل الدخول من جديد.")
        ended(session)
        return session
    }

    /** Refuses an ended session with the reason as its code. */
    private fun ended(s: Session) = when (s.ended) {
        null -> Unit
        "elsewhere" -> fail(401, "SIGNED_IN_ELSEWHERE", "تم تسجيل الخروج لأنك دخلت من مكان آخر")
        "revoked" -> fail(401, "SESSION_REVOKED", "أُلغي هذا الجهاز من حسابك.")
        "subscription" -> fail(403, "SUBSCRIPTION_ENDED", SessionNotice.SUBSCRIPTION_ENDED)
        else -> fail(401, "SESSION_ENDED", "انتهت الجلسة — سجّل الدخول من جديد.")
    }

    private fun subscribed(acc: Account): Boolean = acc.subscription.active &&
        acc.subscription.expiresAt?.let { LocalDate.parse(it) >= LocalDate.ofInstant(Instant.ofEpochMilli(now()), ZoneOffset.UTC) } != false

    private fun user(acc: Account) = UserDto(acc.id, acc.email, acc.name)

    /**
     * Signs [acc] in on a device. Another device's live session on the same platform refuses the
     * sign-in with ALREADY_SIGNED_IN unless [force], which ends that session.
     */
    private fun openSession(acc: Account, deviceId: String?, platform: String, force: Boolean): TokenResponse {
        if (!subscribed(acc)) fail(403, "SUBSCRIPTION_REQUIRED", SessionNotice.SUBSCRIPTION_REQUIRED)
        val mine = state.liveSessions(acc.id).filter { it.platform == platform }
        val sameDevice: (Session) -> Boolean = { deviceId != null && it.deviceId == deviceId }
        if (!force && mine.any { !sameDevice(it) }) {
            fail(409, "ALREADY_SIGNED_IN", "حسابك مفتوح الآن على جهاز آخر. تابع هنا لإنهاء الجلسة هناك.")
        }
        mine.forEach { it.ended = if (sameDevice(it)) "replaced" else "elsewhere" }
        val s = Session(state.newId(), acc.id, deviceId, platform, randomToken(32))
        state.sessions += s
        return TokenResponse(accessToken(s), s.refreshToken, user(acc))
    }

    /** A new code for [email]; a resent one keeps the challenge of the code it replaces. */
    private fun issueOtp(email: String, purpose: String): Otp {
        val challenge = state.otps[email]?.takeIf { it.purpose == purpose }?.challengeId ?: randomToken(12)
        val otp = Otp(randomCode(6, "0123456789"), purpose, challenge, now() + 10 * 60_000)
        state.otps[email] = otp
        outbox[email] = otp.code
        // The stand-in for mail: the code goes to the server's log.
        println("[kovi-stub mail] to $email: code ${otp.code} ($purpose)")
        return otp
    }

    /** Checks and spends [email]'s code of [purpose]; a wrong or stale code is refused (200, ok:false). */
    private fun takeOtp(email: String, code: String, purpose: String, challenge: String? = null) {
        val otp = state.otps[email]?.takeIf { it.purpose == purpose && (challenge == null || challenge == it.challengeId) }
        if (otp == null || otp.code != code.trim()) fail(200, "OTP_INVALID", "رمز التحقق غير صحيح.")
        if (otp.expiresAt < now()) fail(200, "OTP_EXPIRED", "انتهت صلاحية الرمز — اطلب رمزاً جديداً.")
        state.otps.remove(email)
    }

    private fun validPassword(p: String) { if (p.length < 6) fail(200, "WEAK_PASSWORD", "كلمة المرور قصيرة — 6 أحرف على الأقل.") }

    // ── auth ─────────────────────────────────────────────────────────────

    private fun authRoutes() {
        route("POST", "api/auth/login.php", anonymous = true) { c, _, _ ->
            val r = c.read<LoginRequest>()
            val acc = state.account(r.email)?.takeIf { it.password == r.password }
                ?: fail(401, "INVALID_CREDENTIALS", "البريد الإلكتروني أو كلمة المرور غير صحيحة.")
            if (!acc.verified) fail(403, "EMAIL_NOT_VERIFIED", "أكّد بريدك الإلكتروني أولاً.")
            json(openSession(acc, r.deviceId, c.platform, r.force))
        }
        route("POST", "api/auth/google.php", anonymous = true) { c, _, _ ->
            // Stand-in for Google sign-in: the id token is taken as the e-mail of an existing account.
            val r = c.read<GoogleSignInRequest>()
            val acc = state.account(r.idToken) ?: fail(404, "ACCOUNT_NOT_FOUND", "لا يوجد حساب مرتبط بحساب Google هذا.")
            json(openSession(acc, r.deviceId, c.platform, force = false))
        }
        route("POST", "api/auth/signup.php", anonymous = true) { c, _, _ ->
            val r = c.read<SignupRequest>()
            val email = r.email.trim().lowercase()
            if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) || r.name.isBlank()) fail(200, "INVALID_INPUT", "تحقق من الاسم والبريد الإلكتروني.")
            validPassword(r.password)
            val existing = state.account(email)
            if (existing?.verified == true) fail(409, "EMAIL_TAKEN", "هذا البريد مسجّل مسبقاً — سجّل الدخول.")
            val acc = existing ?: Account(state.newId(), email, r.name, password = "", verified = false).also { state.accounts += it }
            acc.name = r.name.trim(); acc.phone = r.phone; acc.password = r.password
            json(SignupResponse(issueOtp(email, "signup").challengeId))
        }
        route("POST", "api/auth/verify_otp.php", anonymous = true) { c, _, _ ->
            val r = c.read<VerifyOtpRequest>()
            val email = r.email.trim().lowercase()
            val acc = state.account(email) ?: fail(404, "ACCOUNT_NOT_FOUND", "لا يوجد حساب بهذا البريد.")
            takeOtp(email, r.code, "signup", r.challenge)
            acc.verified = true
            // A new account has no subscription yet: it is verified, and the sign-in is refused.
            json(openSession(acc, r.deviceId, c.platform, force = true))
        }
        route("POST", "api/auth/resend_otp.php", anonymous = true) { c, _, _ ->
            val r = c.read<ResendOtpRequest>()
            val email = r.email.trim().lowercase()
            val acc = state.account(email) ?: fail(404, "ACCOUNT_NOT_FOUND", "لا يوجد حساب بهذا البريد.")
            val purpose = if (r.purpose == "reset") "reset" else "signup"
            if (purpose == "signup" && acc.verified) fail(200, "ALREADY_VERIFIED", "البريد مؤكَّد مسبقاً — سجّل الدخول.")
            json(SignupResponse(issueOtp(email, purpose).challengeId))
        }
        route("POST", "api/auth/forgot_password.php", anonymous = true) { c, _, _ ->
            val email = c.read<ForgotPasswordRequest>().email.trim().lowercase()
            state.account(email)?.takeIf { it.verified } ?: fail(404, "ACCOUNT_NOT_FOUND", "لا يوجد حساب بهذا البريد.")
            json(SignupResponse(issueOtp(email, "reset").challengeId))
        }
        route("POST", "api/auth/reset_password.php", anonymous = true) { c, _, _ ->
            val r = c.read<ResetPasswordRequest>()
            val email = r.email.trim().lowercase()
            val acc = state.account(email) ?: fail(404, "ACCOUNT_NOT_FOUND", "لا يوجد حساب بهذا البريد.")
            validPassword(r.newPassword)
            takeOtp(email, r.code, "reset")
            acc.password = r.newPassword
            state.liveSessions(acc.id).forEach { it.ended = "password" }
            json(MessageResponse("تم تغيير كلمة المرور — سجّل الدخول بها."))
        }
        route("POST", "api/auth/refresh.php", anonymous = true) { c, _, _ ->
            val rt = c.read<RefreshRequest>().refreshToken
            // Only the latest refresh token of a session counts: each renewal rotates it.
            val s = state.sessions.firstOrNull { it.refreshToken == rt }
                ?: fail(401, "REFRESH_INVALID", "انتهت الجلسة — سجّل الدخول من جديد.")
            ended(s)
            val acc = state.account(s.accountId)!!
            if (!subscribed(acc)) {
                s.ended = "subscription"
                ended(s)
            }
            s.refreshToken = randomToken(32)
            json(TokenResponse(accessToken(s), s.refreshToken, user(acc)))
        }
        route("POST", "api/auth/logout.php") { c, _, s ->
            val rt = c.read<LogoutRequest>().refreshToken
            state.sessions.filter { it.refreshToken == rt || it === s }.forEach { it.ended = "logout" }
            json(MessageResponse())
        }
        route("POST", "api/auth/pair_start.php", anonymous = true) { c, _, _ ->
            val r = c.read<PairStartRequest>()
            state.pairings.removeAll { it.deviceId == r.deviceId || it.expiresAt < now() - 3600_000 }
            val p = Pairing(randomCode(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"), r.deviceId, r.deviceName, now() + pairTtlSeconds * 1000)
            state.pairings += p
            json(PairStartResponse(p.code, 3))
        }
        route("POST", "api/auth/pair_approve.php") { c, acc, _ ->
            val code = c.read<PairApproveRequest>().code.trim().uppercase()
            val p = state.pairings.firstOrNull { it.code == code && !it.done } ?: fail(404, "PAIR_CODE_INVALID", "الرمز غير صحيح.")
            if (p.expiresAt < now()) fail(200, "PAIR_CODE_EXPIRED", "انتهت صلاحية الرمز — اطلب رمزاً جديداً على الجهاز.")
            p.approvedBy = acc!!.id
            json(PairApproveResponse(p.deviceName))
        }
        route("POST", "api/auth/pair_poll.php", anonymous = true) { c, _, _ ->
            val r = c.read<PairPollRequest>()
            val p = state.pairings.firstOrNull { it.code == r.code.trim().uppercase() && it.deviceId == r.deviceId && !it.done }
                ?: fail(404, "PAIR_CODE_INVALID", "الرمز غير صحيح.")
            val approver = p.approvedBy?.let { state.account(it) }
            when {
                approver != null -> {
                    val tokens = openSession(approver, p.deviceId, c.platform, r.force)
                    p.done = true
                    json(PairPollResponse("approved", tokens.accessToken, tokens.refreshToken, tokens.user))
                }
                p.expiresAt < now() -> json(PairPollResponse("expired"))
                else -> json(PairPollResponse("pending"))
            }
        }
        // Both read by the client without the envelope: the DTO's fields beside "ok".
        route("GET", "api/auth/session.php", raw = true) { _, _, _ -> JsonObject(okField + json(RebaseResponse(now() / 1000)).jsonObject) }
        route("GET", "api/app/time.php", anonymous = true, raw = true) { _, _, _ ->
            JsonObject(okField + json(ServerTimeResponse(now())).jsonObject)
        }
        route("GET", "api/app/version.php", anonymous = true) { c, _, _ ->
            val code = c.int("version_code")
            val latest = maxOf(latestVersionCode, minVersionCode)
            json(AppVersionResponse(
                latest, minVersionCode, versionName(), "${baseUrl}download/${installerName()}", catalog.file.app.notes,
                updateAvailable = code < latest, mustUpdate = code < minVersionCode,
            ))
        }
        // Stand-in: no ads on this server.
        route("GET", "api/app/ads.php", anonymous = true) { _, _, _ -> json(AdsConfigDto()) }
    }

    // ── catalogue ────────────────────────────────────────────────────────

    private fun title(id: Int) = catalog.titles[id] ?: fail(404, "NOT_FOUND", "العمل غير موجود.")

    private fun rowItems(kind: String, items: List<RowItem>, acc: Account): List<HomeItemDto> =
        if (kind == "continue") continueWatching(acc) else items.mapNotNull { catalog.titles[it.id]?.item(it.badge, it.rank) }

    /** Per series, the episode watched last and not finished, most recent first. */
    private fun continueWatching(acc: Account): List<HomeItemDto> = acc.history.entries
        .filter { !it.value.completed }
        .mapNotNull { (id, p) -> catalog.episode(id)?.let { Triple(it, id, p) } }
        .groupBy { it.first.first.id }.values.map { list -> list.maxBy { it.third.updatedAt } }
        .sortedByDescending { it.third.updatedAt }
        .map { (where, id, p) ->
            val (t, season, ep) = where
            t.item().copy(
                episodeId = id, progressSeconds = p.seconds, durationSeconds = p.duration,
                episodeLabel = if (t.contentType == "movie") null else "الموسم ${season.seasonNumber} · الحلقة ${ep.episodeNumber}",
            )
        }

    private fun reviewsOf(id: Int): List<ReviewDto> =
        state.reviews.filter { it.seriesId == id }.reversed().map { ReviewDto(it.rating, it.text) } +
            catalog.file.reviews.filter { it.seriesId == id }.map { ReviewDto(it.rating, it.text) }

    private fun seasonDto(s: SeasonDef) = SeasonDto(s.id, s.seasonNumber, s.title)

    private fun contentRoutes() {
        route("GET", "api/content/home.php") { _, acc, _ ->
            val rows = catalog.file.rows.mapNotNull { r ->
                rowItems(r.kind, r.items, acc!!).takeIf { it.isNotEmpty() }?.let { HomeRowDto(r.id, r.kind, r.title, r.titleEn, it) }
            }
            json(HomeResponse(catalog.file.titles.firstOrNull { it.isFeatured }?.item(), rows))
        }
        route("GET", "api/content/row.php") { c, acc, _ ->
            val r = catalog.file.rows.firstOrNull { it.id == c.int("id") } ?: fail(404, "NOT_FOUND", "الصف غير موجود.")
            val all = rowItems(r.kind, r.items, acc!!)
            val offset = c.int("offset").coerceAtLeast(0)
            val limit = (c.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
            json(RowPageResponse(all.drop(offset).take(limit), offset + limit < all.size))
        }
        route("GET", "api/content/category.php") { c, _, _ ->
            val cat = catalog.file.categories.firstOrNull { it.key == c.query["key"] } ?: fail(404, "NOT_FOUND", "التصنيف غير موجود.")
            json(CategoryResponse(catalog.topRated().filter { cat.genre in it.genres }.map { it.item() }))
        }
        route("GET", "api/content/series.php") { c, acc, _ ->
            val t = title(c.int("id"))
            json(SeriesDetailResponse(
                id = t.id, titleAr = t.titleAr, titleEn = t.titleEn, titleKo = t.titleKo, description = t.description,
                tagline = t.tagline, year = t.year, rating = t.rating, ageRating = t.ageRating, quality = t.quality,
                genres = t.genres, genresEn = t.genresEn, cast = t.cast, seasons = t.seasons.size,
                episodesCount = t.episodes.size, seasonsList = t.seasons.map(::seasonDto), isFeatured = t.isFeatured,
                isLiked = t.id in acc!!.likes, isInWatchlist = t.id in acc.watchlist, reviewsCount = reviewsOf(t.id).size,
                contentType = t.contentType,
            ))
        }
        route("GET", "api/content/seasons.php") { c, _, _ -> json(SeasonsResponse(title(c.int("series_id")).seasons.map(::seasonDto))) }
        route("GET", "api/content/episodes.php") { c, _, _ ->
            val (_, season) = catalog.season(c.int("season_id")) ?: fail(404, "NOT_FOUND", "الموسم غير موجود.")
            json(EpisodesResponse(season.episodes.map { EpisodeListItemDto(it.id, it.episodeNumber, it.titleAr, null, it.durationMinutes) }))
        }
        route("GET", "api/content/episode.php") { c, _, _ ->
            val (t, season, ep) = catalog.episode(c.int("id")) ?: fail(404, "NOT_FOUND", "الحلقة غير موجودة.")
            // Every episode plays the same generated media (stubs/make-media.sh).
            val media = "${baseUrl}media/"
            json(EpisodeDetailResponse(
                id = ep.id, episodeNumber = ep.episodeNumber, titleAr = ep.titleAr, titleEn = ep.titleEn,
                description = ep.description, videoUrl = "${media}video_720.mp4", subtitleUrl = "${media}subs_ar.srt",
                qualities = listOf(StreamQualityDto(360, "${media}video_360.mp4"), StreamQualityDto(720, "${media}video_720.mp4")),
                linkExpiresAt = now() / 1000 + linkTtlSeconds, scenes = ep.scenes, durationMinutes = ep.durationMinutes,
                airDate = ep.airDate, seasonId = season.id, seasonNumber = season.seasonNumber, seriesId = t.id,
                seriesTitle = t.titleAr, contentType = t.contentType,
            ))
        }
        route("GET", "api/content/similar.php") { c, _, _ -> json(SimilarResponse(catalog.similar(title(c.int("series_id"))).map { it.item() })) }
        route("GET", "api/content/search.php") { c, _, _ -> json(catalog.search(c.query["q"].orEmpty())) }
        route("GET", "api/content/person.php") { c, _, _ ->
            val p = catalog.person(c.query["name"].orEmpty()) ?: fail(404, "NOT_FOUND", "لا نعرف هذا الاسم.")
            json(PersonResponse(catalog.worksOf(p).map { it.result() }))
        }
        route("GET", "api/content/reviews.php") { c, _, _ ->
            val items = reviewsOf(title(c.int("series_id")).id)
            json(ReviewsResponse(items))
        }
        route("POST", "api/content/review_write.php") { c, acc, _ ->
            val r = c.read<WriteReviewRequest>()
            title(r.seriesId)
            if (r.rating !in 1..5 || r.text.isBlank()) fail(200, "INVALID_REVIEW", "اختر تقييماً من 1 إلى 5 واكتب رأيك.")
            state.reviews += Review(r.seriesId, r.rating, r.text.trim())
            json(MessageResponse("شكراً لتقييمك."))
        }
    }

    // ── the account's own ────────────────────────────────────────────────

    private fun userRoutes() {
        val done = MessageResponse()
        route("GET", "api/user/me.php") { _, acc, s ->
            json(MeResponse(
                user(acc!!), SubscriptionDto(subscribed(acc), acc.subscription.plan, acc.subscription.expiresAt),
                state.liveSessions(acc.id).map { DeviceDto(it.id, it === s) },
            ))
        }
        route("GET", "api/user/watchlist.php") { _, acc, _ ->
            json(WatchlistResponse(acc!!.watchlist.mapNotNull { catalog.titles[it] }
                .map { WatchlistItemDto(it.id, it.titleAr, null, it.year) }))
        }
        route("POST", "api/user/watchlist_add.php") { c, acc, _ ->
            val id = title(c.read<WatchlistAddRequest>().seriesId).id
            acc!!.watchlist.remove(id)
            acc.watchlist.add(0, id)
            json(done)
        }
        route("POST", "api/user/watchlist_remove.php") { c, acc, _ -> acc!!.watchlist.remove(c.int("series_id")); json(done) }
        route("GET", "api/user/history.php") { _, acc, _ ->
            val groups = acc!!.history.entries.mapNotNull { (id, p) -> catalog.episode(id)?.let { it to p } }
                .groupBy { it.first.first }
                .map { (t, list) ->
                    HistoryGroupDto(t.id, t.titleAr, null, list.sortedByDescending { it.second.updatedAt }.map { (where, p) ->
                        HistoryItemDto(where.third.id, where.third.episodeNumber, where.second.seasonNumber, where.third.titleAr,
                            p.seconds, p.duration, p.completed, p.updatedAt)
                    })
                }
                .sortedByDescending { it.items.first().updatedAt }
            json(HistoryResponse(groups))
        }
        route("POST", "api/user/history_update.php") { c, acc, _ ->
            val r = c.read<HistoryUpdateRequest>()
            catalog.episode(r.episodeId) ?: fail(404, "NOT_FOUND", "الحلقة غير موجودة.")
            acc!!.history[r.episodeId] = Progress(r.progressSeconds.coerceAtLeast(0), r.durationSeconds, r.completed, now())
            json(done)
        }
        route("POST", "api/user/push_token.php") { c, acc, _ -> acc!!.pushTokens += c.read<PushTokenRequest>().token; json(done) }
        route("DELETE", "api/user/push_token.php") { c, acc, _ -> acc!!.pushTokens -= c.read<PushTokenRequest>().token; json(done) }
        route("GET", "api/user/notifications.php") { _, acc, _ ->
            json(NotificationsResponse(catalog.file.notifications.sortedByDescending { it.id }, acc!!.lastReadNotification))
        }
        route("POST", "api/user/notifications_read.php") { _, acc, _ ->
            acc!!.lastReadNotification = catalog.file.notifications.maxOfOrNull { it.id } ?: 0
            json(done)
        }
        route("GET", "api/user/like.php") { c, acc, _ -> json(LikeStatusResponse(c.int("series_id") in acc!!.likes)) }
        route("POST", "api/user/like.php") { c, acc, _ -> acc!!.likes += title(c.read<LikeRequest>().seriesId).id; json(done) }
        route("POST", "api/user/unlike.php") { c, acc, _ -> acc!!.likes -= c.int("series_id"); json(done) }
        route("POST", "api/user/payment_request.php") { c, acc, _ ->
            // Billing stand-in: the request is recorded and stays unpaid; only markPaid, a test's
            // own call, can settle it.
            val r = c.read<PaymentRequestRequest>()
            if (r.billing !in catalog.file.plans) fail(200, "INVALID_PLAN", "اختر خطة اشتراك صحيحة.")
            val p = Payment(state.newId(), acc!!.id, r.billing)
            state.payments += p
            json(PaymentRequestResponse("pending"))
        }
        route("GET", "api/user/payment_status.php") { _, acc, _ ->
            val p = state.payments.lastOrNull { it.accountId == acc!!.id }
            json(PaymentStatusResponse(p?.paid == true))
        }
        route("POST", "api/user/revoke_device.php") { c, acc, _ ->
            val s = state.liveSessions(acc!!.id).firstOrNull { it.id == c.int("session_id") } ?: fail(404, "NOT_FOUND", "الجهاز غير موجود.")
            s.ended = "revoked"
            json(done)
        }
    }

    companion object {
        /**
         * Starts a server on 127.0.0.1:[port] (0 = a free port) with the catalogue [catalogFile],
         * the media of [mediaDir] and, with [dataDir], the state kept in dataDir/state.json.
         */
        fun start(
            port: Int = 0,
            catalogFile: File = File(System.getProperty("kovi.stub.catalog") ?: "stubs/catalog.json"),
            mediaDir: File = File(System.getProperty("kovi.stub.media") ?: "stubs/media"),
            dataDir: File? = null,
        ): ApiServer {
            val catalog = Catalog(stubJson.decodeFromString(CatalogFile.serializer(), catalogFile.readText()))
            return ApiServer(catalog, mediaDir, dataDir, port)
        }
    }
}

/** The body of `POST /stub/subscription`. */
@Serializable
private class SubscriptionChange(val email: String, val active: Boolean)

/**
 * `--port N` (default 8787), `--catalog FILE`, `--media DIR`, `--data DIR` (keep accounts and
 * lists across restarts). Prints the base URL to point the client at (`-Dkovi.api.base`).
 */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = ApiServer.start(
        port = arg("--port")?.toInt() ?: 8787,
        catalogFile = File(arg("--catalog") ?: "stubs/catalog.json"),
        mediaDir = File(arg("--media") ?: "stubs/media"),
        dataDir = arg("--data")?.let(::File),
    )
    println("KOVI stub API at ${server.baseUrl}")
    Thread.currentThread().join()
}
