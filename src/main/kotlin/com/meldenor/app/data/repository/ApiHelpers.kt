package com.meldenor.app.data.repository

import com.meldenor.app.data.api.dto.ApiEnvelope
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

/**
 * Unwrap the `{ok, data}` envelope into a [Result]. Failures such as non-2xx
 * HTTP responses, network errors and TLS/handshake failures are converted into
 * a readable Arabic [ApiException] by [readable].
 *
 * Cancellation is rethrown so structured concurrency keeps working.
 */
suspend inline fun <T> call(block: () -> ApiEnvelope<T>): Result<T> = try {
    val env = block()
    // ok with null data still counts as a failure, so success never carries null.
    if (env.ok && env.data != null) Result.success(env.data)
    else {
        val err = env.error
        // Any endpoint may report APP_UPDATE_REQUIRED — raise the update wall.
        if (err?.code == "APP_UPDATE_REQUIRED") UpdateSignal.required.value = true
        // Thrown inside the try so it reaches the catch and passes through readable unchanged as a
        // failure.
        throw ApiException(
            code = err?.code ?: "UNKNOWN",
            message = err?.message ?: "حدث خطأ غير متوقع.",
        )
    }
} catch (e: Throwable) {
    // Cancellation must propagate instead of becoming a failed Result, or cancelled coroutines
    // would look like ordinary errors.
    if (e is CancellationException) throw e
    Result.failure(readable(e))
}

/** Map a non-2xx HTTP response to its backend `error.code` and an Arabic
 *  message. The backend's own envelope message is shown as-is when present;
 *  otherwise a status-specific Arabic message is used. */
fun httpError(e: HttpException): ApiException {
    // Error envelope: { ok:false, error:{ code, message } }. Parsed leniently —
    // an unparsable or empty body yields no error object.
    val error: JsonObject? = runCatching {
        // An absent response or error body becomes an empty string, which fails to parse and
        // leaves error null.
        val body = e.response()?.errorBody()?.string().orEmpty()
        Json.parseToJsonElement(body).jsonObject["error"]?.jsonObject
    }.getOrNull()
    // Blank values are treated as missing, so the status-based fallbacks apply.
    fun field(name: String): String? =
        (error?.get(name) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

    // Without a backend code the status is used, e.g. a bare 503 gives "HTTP_503".
    val code = field("code") ?: "HTTP_${e.code()}"

    // 426 ("upgrade required") means the server requires a newer client —
    // surface the hard-update wall.
    if (code == "APP_UPDATE_REQUIRED" || e.code() == 426) UpdateSignal.required.value = true

    // The backend message wins over every status text, even for 426.
    val message = field("message") ?: when (e.code()) {
        401 -> "انتهت الجلسة أو بيانات الدخول غير صحيحة."
        403 -> "لا يمكن إتمام هذا الطلب لحسابك."
        404 -> "المطلوب غير موجود."
        426 -> "يلزم تحديث التطبيق إلى آخر إصدار."
        429 -> "محاولات كثيرة — انتظر قليلاً ثم أعد المحاولة."
        in 500..599 -> "الخادم مشغول الآن — أعد المحاولة بعد قليل."
        else -> "تعذّر إتمام الطلب، أعد المحاولة."
    }
    return ApiException(code, message)
}

/** Translate a transport/HTTP failure [e] into an Arabic [ApiException]; other throwables pass through unchanged. */
fun readable(e: Throwable): Throwable = when (e) {
    is ApiException -> e
    is HttpException -> httpError(e)
    is SSLHandshakeException ->
        ApiException("TLS", "تعذّر التحقق من شهادة الاتصال الآمن. تأكد أن تاريخ ووقت الجهاز صحيحان، وأن التطبيق \u0645\u062d\u062f\u064e\u0651\u062b إلى آخر إصدار من downloads.example.")
    is SSLException ->
        ApiException("TLS", "انقطع الاتصال الآمن أثناء الطلب — أعد المحاولة.")
    is UnknownHostException ->
        ApiException("NET", "لا يوجد اتصال بالإنترنت.")
    is SocketTimeoutException ->
        ApiException("NET", "الشبكة بطيئة — لم يصل الرد في الوقت المتوقع.")
    is ConnectException ->
        ApiException("NET", "تعذّر الوصول إلى الخادم. تحقق من اتصالك ثم أعد المحاولة.")
    else -> e
}
