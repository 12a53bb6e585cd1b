package com.meldenor.app.data.api

import com.meldenor.app.data.api.dto.ApiEnvelope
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
import com.meldenor.app.data.api.dto.RebaseResponse
import com.meldenor.app.data.api.dto.RefreshRequest
import com.meldenor.app.data.api.dto.ResendOtpRequest
import com.meldenor.app.data.api.dto.ResetPasswordRequest
import com.meldenor.app.data.api.dto.SignupRequest
import com.meldenor.app.data.api.dto.SignupResponse
import com.meldenor.app.data.api.dto.TokenResponse
import com.meldenor.app.data.api.dto.VerifyOtpRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** Sign-in, sign-up, session renewal and device pairing. Paths are relative to [ApiClient.BASE_URL]. */
interface AuthApi {
    /**
     * Paths have no leading slash, so they resolve under BASE_URL's own path; ANONYMOUS_ENDPOINTS
     * lists the same paths with a slash for suffix matching.
     */
    @POST("api/auth/login.php")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<TokenResponse>

    @POST("api/auth/signup.php")
    suspend fun signup(@Body body: SignupRequest): ApiEnvelope<SignupResponse>

    @POST("api/auth/verify_otp.php")
    suspend fun verifyOtp(@Body body: VerifyOtpRequest): ApiEnvelope<TokenResponse>

    @POST("api/auth/resend_otp.php")
    suspend fun resendOtp(@Body body: ResendOtpRequest): ApiEnvelope<SignupResponse>

    @POST("api/auth/forgot_password.php")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): ApiEnvelope<SignupResponse>

    @POST("api/auth/reset_password.php")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): ApiEnvelope<MessageResponse>

    @POST("api/auth/google.php")
    suspend fun google(@Body body: GoogleSignInRequest): ApiEnvelope<TokenResponse>

    /**
     * Renewal calls this through ApiClient.refreshApi, so it runs outside the main client's
     * interceptors; a 401 here never triggers another refresh.
     */
    @POST("api/auth/refresh.php")
    suspend fun refresh(@Body body: RefreshRequest): ApiEnvelope<TokenResponse>

    /**
     * Sent with the bearer token; the body names which refresh token to end.
     */
    @POST("api/auth/logout.php")
    suspend fun logout(@Body body: LogoutRequest): ApiEnvelope<MessageResponse>

    /**
     * Anonymous: the device asking to be paired has no session yet.
     */
    @POST("api/auth/pair_start.php")
    suspend fun pairStart(@Body body: PairStartRequest): ApiEnvelope<PairStartResponse>

    /**
     * Polled every PairStartResponse.interval seconds until the status is approved or expired.
     */
    @POST("api/auth/pair_poll.php")
    suspend fun pairPoll(@Body body: PairPollRequest): ApiEnvelope<PairPollResponse>

    /** Called by a signed-in device to let the device showing the code in. */
    @POST("api/auth/pair_approve.php")
    suspend fun pairApprove(@Body body: PairApproveRequest): ApiEnvelope<PairApproveResponse>

    /** The signed-in session as the server sees it, with the server's time. */
    @GET("api/auth/session.php")
    suspend fun rebase(): RebaseResponse
}
