package com.meldenor.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Requests ──
// Null fields are left out of the body (explicitNulls = false), so the server reads a missing
// field as null.

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_id") val deviceId: String?,
    @SerialName("device_name") val deviceName: String?,
    // true ends the account's session on any other device.
    val force: Boolean,
)

/**
 * A null phone is left out of the body.
 */
@Serializable
data class SignupRequest(
    val email: String,
    val password: String,
    val name: String,
    val phone: String?,
)

/**
 * challenge_id is the one returned in SignupResponse or by resendOtp.
 */
@Serializable
data class VerifyOtpRequest(
    val email: String,
    val code: String,
    @SerialName("device_id") val deviceId: String?,
    @SerialName("device_name") val deviceName: String?,
    @SerialName("challenge_id") val challenge: String?,
)

@Serializable
data class GoogleSignInRequest(
    @SerialName("id_token") val idToken: String,
    @SerialName("device_id") val deviceId: String?,
    @SerialName("device_name") val deviceName: String?,
    val client: String,
)

/**
 * challenge_id is left out when null.
 */
@Serializable
data class ResendOtpRequest(
    val email: String,
    val purpose: String,
    @SerialName("challenge_id") val challenge: String?,
)

@Serializable
data class ForgotPasswordRequest(val email: String)

@Serializable
data class ResetPasswordRequest(
    val email: String,
    val code: String,
    @SerialName("new_password") val newPassword: String,
)

@Serializable
data class PairStartRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
)

/**
 * force has the same meaning as in LoginRequest: it ends the account's session on any other
 * device.
 */
@Serializable
data class PairPollRequest(
    val code: String,
    @SerialName("device_id") val deviceId: String,
    val force: Boolean,
)

@Serializable
data class PairApproveRequest(val code: String)

@Serializable
data class LogoutRequest(@SerialName("refresh_token") val refreshToken: String)

@Serializable
data class RefreshRequest(@SerialName("refresh_token") val refreshToken: String)

// ── Responses ──

@Serializable
data class UserDto(
    val id: Int,
    val email: String? = null,
    val name: String? = null,
)

/**
 * access_token has no default, so a body without it fails decoding; during renewal that ends as
 * Unavailable.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    // Blank or missing keeps the stored refresh token.
    @SerialName("refresh_token") val refreshToken: String? = null,
    val user: UserDto? = null,
)

@Serializable
data class SignupResponse(
    @SerialName("challenge_id") val challengeId: String? = null,
)

/** Also the answer of write calls, whose `data` must be non-null (`{}` at least). */
@Serializable
data class MessageResponse(val message: String? = null)

/**
 * code is required; a missing interval falls back to 3 seconds.
 */
@Serializable
data class PairStartResponse(
    // Short code shown on this device and typed on the approving one.
    val code: String,
    // Seconds between polls.
    val interval: Int = 3,
)

/**
 * A missing status decodes as "pending"; the tokens are present only once approved.
 */
@Serializable
data class PairPollResponse(
    // pending, approved or expired.
    val status: String = "pending",
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val user: UserDto? = null,
)

@Serializable
data class PairApproveResponse(@SerialName("device_name") val deviceName: String? = null)

/** The session call's answer, read without the envelope: [iat] is the server's time in seconds. */
@Serializable
data class RebaseResponse(val iat: Long)

/** The server's clock in milliseconds, read without the envelope. */
@Serializable
data class ServerTimeResponse(@SerialName("epoch_millis") val epochMillis: Long)
