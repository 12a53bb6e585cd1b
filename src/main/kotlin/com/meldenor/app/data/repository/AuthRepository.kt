/*
 * Wraps each authentication and device-pairing endpoint of AuthApi in a suspend call that returns
 * a Result, and copies successful sign-ins into SessionStore. Every call has the same shape. It
 * sends the request and returns the payload when the envelope is ok and carries data. Otherwise it
 * throws an ApiException, then maps the failure through readable() while letting coroutine
 * cancellation escape. signup stores a challenge id per email, which verifyOtp and resendOtp later
 * send back, so signup has to run first against the same store.
 */
package com.meldenor.app.data.repository

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.AuthApi
import com.meldenor.app.data.api.dto.ForgotPasswordRequest
import com.meldenor.app.data.api.dto.GoogleSignInRequest
import com.meldenor.app.data.api.dto.LoginRequest
import com.meldenor.app.data.api.dto.LogoutRequest
import com.meldenor.app.data.api.dto.MessageResponse
import com.meldenor.app.data.api.dto.PairApproveRequest
import com.meldenor.app.data.api.dto.PairApproveResponse
import com.meldenor.app.data.api.dto.PairPollRequest
import com.meldenor.app.data.api.dto.PairPollResponse
import com.meldenor.app.data.api.dto.PairStartRequest
import com.meldenor.app.data.api.dto.PairStartResponse
import com.meldenor.app.data.api.dto.ResendOtpRequest
import com.meldenor.app.data.api.dto.ResetPasswordRequest
import com.meldenor.app.data.api.dto.SignupRequest
import com.meldenor.app.data.api.dto.SignupResponse
import com.meldenor.app.data.api.dto.TokenResponse
import com.meldenor.app.data.api.dto.VerifyOtpRequest
import com.meldenor.app.data.local.HomeCache
import com.meldenor.app.data.local.SessionStore

import java.util.concurrent.CancellationException

/** واجهة المصادقة. */
class AuthRepository(
    private val api: AuthApi = ApiClient.auth,
    private val session: SessionStore = ApiClient.sessionStore(),
) {
    /**
     * Blank or whitespace-only phone values are sent as null. runCatching would also catch
     * CancellationException, so fold rethrows it to keep the caller's coroutine cancellable. Every
     * other error becomes Result.failure(readable()). The challenge id is saved only on success.
     */
    suspend fun signup(email: String, password: String, name: String, phone: String? = null): Result<SignupResponse> =
        runCatching {
            val r = api.signup(SignupRequest(email, password, name, phone?.takeIf { it.isNotBlank() }))
            val data = r.data
            // An envelope with ok true but null data falls through to the throw below, so it fails
            // with the server's error code or "UNKNOWN".
            if (r.ok && data != null) return@runCatching data
            // Raises the shared update flag before failing; the caller still receives the failure.
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            // The fallbacks cover an envelope with no error object: the code becomes "UNKNOWN" and
            // the message a generic one.
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })
            .onSuccess { session.saveSignupChallenge(email, it.challengeId) }

    /**
     * Error handling matches signup. The session is written only when the token response includes
     * a user. A response without one still returns success but leaves the stored session
     * unchanged.
     */
    suspend fun verifyOtp(email: String, code: String, deviceId: String?, deviceName: String?): Result<TokenResponse> =
        runCatching {
            // Sends back the challenge id that signup saved under this exact email, so a different
            // email looks up a different entry.
            val r = api.verifyOtp(VerifyOtpRequest(email, code, deviceId, deviceName, session.signupChallenge(email)))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })
            .onSuccess { tok -> tok.user?.let { session.save(tok.accessToken, tok.refreshToken, it) } }

    /**
     * force is forwarded in the request as given; nothing here retries with it.
     */
    suspend fun login(email: String, password: String, deviceId: String?, deviceName: String?, force: Boolean = false): Result<TokenResponse> =
        runCatching {
            val r = api.login(LoginRequest(email, password, deviceId, deviceName, force))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })
            .onSuccess { tok -> tok.user?.let { session.save(tok.accessToken, tok.refreshToken, it) } }

    /**
     * The fourth request field is always the fixed value "phone". The session is saved the same
     * way as in login.
     */
    suspend fun googleSignIn(idToken: String, deviceId: String?, deviceName: String?): Result<TokenResponse> =
        runCatching {
            val r = api.google(GoogleSignInRequest(idToken, deviceId, deviceName, "phone"))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })
            .onSuccess { tok -> tok.user?.let { session.save(tok.accessToken, tok.refreshToken, it) } }

    /**
     * purpose defaults to "signup". The stored challenge for the email is included whatever
     * purpose is passed, and nothing from the response is saved.
     */
    suspend fun resendOtp(email: String, purpose: String = "signup"): Result<SignupResponse> =
        runCatching {
            val r = api.resendOtp(ResendOtpRequest(email, purpose, session.signupChallenge(email)))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })

    /**
     * Returns the server payload only and touches no session or challenge state.
     */
    suspend fun forgotPassword(email: String): Result<SignupResponse> =
        runCatching {
            val r = api.forgotPassword(ForgotPasswordRequest(email))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })

    /**
     * The code and new password go straight to the server, and no tokens are saved from the reply.
     */
    suspend fun resetPassword(email: String, code: String, newPassword: String): Result<MessageResponse> =
        runCatching {
            val r = api.resetPassword(ResetPasswordRequest(email, code, newPassword))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })

    // ── ربط الأجهزة ──────────────────────────────────────────────────────
    suspend fun pairStart(deviceId: String, deviceName: String): Result<PairStartResponse> =
        runCatching {
            val r = api.pairStart(PairStartRequest(deviceId, deviceName))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })

    /**
     * The session is saved only once a response carries both an access token and a user. Polls
     * whose responses lack either still succeed without touching the store.
     */
    suspend fun pairPoll(code: String, deviceId: String, force: Boolean = false): Result<PairPollResponse> =
        runCatching {
            val r = api.pairPoll(PairPollRequest(code, deviceId, force))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })
            .onSuccess { res ->
                res.accessToken?.let { tok -> res.user?.let { session.save(tok, res.refreshToken, it) } }
            }

    /**
     * The approval payload is returned as it is, and the local session is not changed.
     */
    suspend fun pairApprove(code: String): Result<PairApproveResponse> =
        runCatching {
            val r = api.pairApprove(PairApproveRequest(code))
            val data = r.data
            if (r.ok && data != null) return@runCatching data
            if (r.error?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
            throw ApiException(r.error?.code ?: "UNKNOWN", r.error?.message ?: "حدث خطأ غير متوقع.")
        }.fold({ Result.success(it) }, { if (it is CancellationException) throw it; Result.failure(it.readable()) })

    /**
     * The server call happens only when a refresh token is stored. Its failure is caught, so a
     * failed request does not stop the local session and cache from being cleared.
     */
    suspend fun logout() {
        // يُقرأ صاحب الجلسة قبل مسحها لتفريغ ذاكرة الصفحة الرئيسية الخاصة به.
        val owner = session.getUser()?.id
        session.getRefreshToken()?.let { runCatching { api.logout(LogoutRequest(it)) } }
        session.clear()
        // owner is null when no user was stored, and that null is passed to HomeCache.clear as it
        // is.
        HomeCache.clear(owner)
    }
}
