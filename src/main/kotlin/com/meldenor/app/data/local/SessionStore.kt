/*
 * Keeps one in-memory session snapshot in a state flow, loaded from disk when the store is built,
 * and derives the token and user flows from it. Each change takes the mutex, builds the next
 * snapshot, writes it to disk on the IO dispatcher, and only then publishes it. If the write
 * throws, memory keeps the old value and the caller gets the exception. Single-field getters read
 * the current value without locking.
 */
package com.meldenor.app.data.local

import com.meldenor.app.data.api.dto.UserDto
import com.meldenor.pc.Platform
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Session state kept as DPAPI-protected JSON under the app's data dir,
// prefixed with a MAGIC header.
class SessionStore {
    /**
     * Both tokens are read under the lock, so they always come from the same snapshot.
     */
    data class TokenSnapshot(val accessToken: String?, val refreshToken: String?)

    @Serializable
    private data class Saved(
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val user: UserDto? = null,
        val lastNotificationId: Int? = null,
        val signupEmail: String? = null,
        val signupChallenge: String? = null,
    )

    /**
     * Unknown keys in the file are skipped, and null fields are left out of the written JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val file = File(Platform.dataDir, "session.json")
    private val lock = Mutex()
    /**
     * Runs load during construction, so json and file must be declared above this line.
     */
    private val state = MutableStateFlow(load())

    /**
     * The map does not filter repeats, so the same token is emitted again when only another field
     * changes.
     */
    val tokenFlow: Flow<String?> = state.map { it.accessToken }
    val userFlow: Flow<UserDto?> = state.map { it.user }

    // A file without the MAGIC header holds plain JSON; it is rewritten
    // protected on the first read. Any failure yields an empty session.
    private fun load(): Saved = runCatching {
        if (!file.isFile) return Saved()
        val bytes = file.readBytes()
        // Files shorter than four bytes are treated as plain JSON.
        val protected = bytes.size >= 4 && bytes.copyOfRange(0, 4).contentEquals(MAGIC)
        val clear = if (protected) Crypt32Util.cryptUnprotectData(bytes.copyOfRange(4, bytes.size)) else bytes
        json.decodeFromString(Saved.serializer(), clear.toString(Charsets.UTF_8)).also { if (!protected) persist(it) }
    }.getOrElse { Saved() }

    // A kill mid-write must not leave the only session behind on a torn file.
    private fun persist(next: Saved) {
        val clear = json.encodeToString(Saved.serializer(), next).toByteArray(Charsets.UTF_8)
        // The temp file sits beside the target, so the move stays within one directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(MAGIC + Crypt32Util.cryptProtectData(clear))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private suspend fun edit(change: (Saved) -> Saved) = lock.withLock {
        val next = change(state.value)
        withContext(Dispatchers.IO) { persist(next) }
        state.value = next
    }

    suspend fun save(accessToken: String, refreshToken: String?, user: UserDto) =
        edit { it.copy(accessToken = accessToken, refreshToken = refreshToken, user = user) }

    /**
     * A null refresh token keeps the stored one.
     */
    suspend fun updateAccessToken(accessToken: String) = updateTokens(accessToken, null)

    suspend fun updateTokens(accessToken: String, refreshToken: String?) =
        edit { it.copy(accessToken = accessToken, refreshToken = refreshToken?.takeIf { t -> t.isNotBlank() } ?: it.refreshToken) }

    // One lock-held CAS for a concurrent refresh response.
    suspend fun applyRefresh(expected: String, access: String, refresh: String?, user: UserDto?): Boolean = lock.withLock {
        // Suppose two refreshes both send expected R1. The first stores R2. The second then sees
        // R2, returns false and writes nothing.
        if (state.value.refreshToken != expected) return@withLock false
        val next = state.value.copy(
            accessToken = access,
            refreshToken = refresh?.takeIf { it.isNotBlank() } ?: expected,
            user = user ?: state.value.user,
        )
        withContext(Dispatchers.IO) { persist(next) }
        state.value = next
        true
    }

    /**
     * Wipes every field, including signup and notification data. A null expected value matches
     * only when no access token is stored.
     */
    suspend fun clearIfAccessToken(expected: String?) = lock.withLock {
        if (state.value.accessToken != expected) return@withLock
        withContext(Dispatchers.IO) { persist(Saved()) }
        state.value = Saved()
    }

    suspend fun updateUser(user: UserDto) = edit { it.copy(user = user) }

    suspend fun saveSignupChallenge(email: String, challenge: String?) =
        edit { it.copy(signupEmail = email.trim().lowercase(), signupChallenge = challenge) }

    suspend fun signupChallenge(email: String): String? =
        state.value.takeIf { it.signupEmail == email.trim().lowercase() }?.signupChallenge

    /**
     * Also drops lastNotificationId and any pending signup challenge.
     */
    suspend fun clear() = edit { Saved() }

    suspend fun getAccessToken(): String? = state.value.accessToken
    suspend fun getRefreshToken(): String? = state.value.refreshToken
    suspend fun getTokenSnapshot(): TokenSnapshot = lock.withLock { state.value.let { TokenSnapshot(it.accessToken, it.refreshToken) } }
    suspend fun getUser(): UserDto? = state.value.user

    suspend fun getLastSeenNotificationId(): Int? = state.value.lastNotificationId
    suspend fun setLastSeenNotificationId(id: Int) = edit { it.copy(lastNotificationId = id) }

    /**
     * Does not come from the session file.
     */
    fun getDeviceId(): String = Platform.deviceId()

    private companion object {
        // If this header changes, existing protected files fail JSON decoding and load as an empty
        // session.
        val MAGIC = byteArrayOf('K'.code.toByte(), 'O'.code.toByte(), 'V'.code.toByte(), '1'.code.toByte())
    }
}
