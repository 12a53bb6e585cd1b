package com.meldenor.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * The server's answer to every call: `{ok, data}` on success, `{ok:false, error:{code, message}}`
 * on failure. A missing field decodes to its default.
 */
@Serializable
data class ApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
)

/** `error.code` is machine-readable (e.g. `APP_UPDATE_REQUIRED`); `error.message` is shown to the user. */
@Serializable
data class ApiError(
    val code: String? = null,
    val message: String? = null,
)
