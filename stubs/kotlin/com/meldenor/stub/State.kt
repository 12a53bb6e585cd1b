// Part of the replacement of the streaming service's API server (see ApiServer.kt): what the
// server remembers (accounts, sessions, one-time codes, pairing codes, each account's lists,
// reviews and payment requests), in memory and, with a data dir, in its state.json.
package com.meldenor.stub

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable

@Serializable
class Account(
    val id: Int,
    val email: String,
    var name: String,
    var phone: String? = null,
    var password: String,
    var verified: Boolean = true,
    var subscription: Subscription = Subscription(),
    val watchlist: MutableList<Int> = mutableListOf(),
    val likes: MutableSet<Int> = mutableSetOf(),
    val history: MutableMap<Int, Progress> = mutableMapOf(),
    val pushTokens: MutableSet<String> = mutableSetOf(),
    var lastReadNotification: Int = 0,
)

/** Where an account stopped in one episode; [updatedAt] in epoch milliseconds. */
@Serializable
class Progress(val seconds: Int, val duration: Int? = null, val completed: Boolean = false, val updatedAt: Long)

/**
 * One signed-in device. [platform] is the client's X-App-Platform: an account holds one session
 * per platform. [ended] says why it stopped (elsewhere, logout, revoked, password, subscription).
 */
@Serializable
class Session(
    val id: Int,
    val accountId: Int,
    val deviceId: String?,
    val platform: String,
    var refreshToken: String,
    var ended: String? = null,
)

/** A one-time code sent by "mail" (the log); [purpose] is signup or reset. */
@Serializable
class Otp(val code: String, val purpose: String, val challengeId: String, val expiresAt: Long)

@Serializable
class Pairing(
    val code: String,
    val deviceId: String,
    val deviceName: String,
    val expiresAt: Long,
    var approvedBy: Int? = null,
    var done: Boolean = false,
)

@Serializable
class Review(val seriesId: Int, val rating: Int, val text: String)

@Serializable
class Payment(val id: Int, val accountId: Int, val billing: String, var paid: Boolean = false)

/** Everything that changes while the server runs. */
@Serializable
class State(
    val secret: String = randomToken(32),
    val accounts: MutableList<Account> = mutableListOf(),
    val sessions: MutableList<Session> = mutableListOf(),
    val otps: MutableMap<String, Otp> = mutableMapOf(),
    val pairings: MutableList<Pairing> = mutableListOf(),
    val reviews: MutableList<Review> = mutableListOf(),
    val payments: MutableList<Payment> = mutableListOf(),
    var nextId: Int = 1,
) {
    fun newId() = nextId++
    fun account(email: String) = accounts.firstOrNull { it.email == email.trim().lowercase() }
    fun account(id: Int) = accounts.firstOrNull { it.id == id }
    fun liveSessions(accountId: Int) = sessions.filter { it.accountId == accountId && it.ended == null }
}

private val random = SecureRandom()

/** [bytes] random bytes as base64url without padding. */
fun randomToken(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

/** A code of [length] characters of [alphabet]. */
fun randomCode(length: Int, alphabet: String): String = String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

/** HMAC-SHA256 of [data] with [secret], base64url. */
fun sign(secret: String, data: String): String {
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.toByteArray()))
}
