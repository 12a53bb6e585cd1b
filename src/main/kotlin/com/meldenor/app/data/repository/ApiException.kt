package com.meldenor.app.data.repository

/**
 * A failed call: [code] is the server's `error.code` (or NET, TLS, HTTP_<status>, UNKNOWN), and
 * the message is the Arabic text to show the user.
 */
class ApiException(val code: String, message: String) : Exception(message)

/** [readable] as an extension, for `Result.failure(it.readable())`. */
fun Throwable.readable(): Throwable = readable(this)
