package com.meldenor.app.data.local

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.dto.HomeResponse
import com.meldenor.pc.Platform
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Холодный кеш ленты КОНКРЕТНОГО пользователя: по файлу на каждого owner'а
 * в каталоге данных платформы. Отдельный файл на owner'а и сверка с
 * текущим пользователем из SessionStore исключают cross-account утечку.
 */
object HomeCache {

    /** Кеш ленты устаревает через неделю. */
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000L

    /** Serializes cache file mutations across all callers. */
    private val lock = Mutex()

    private fun directory(): File? = Platform.dataDir

    private fun file(owner: Int): File? = directory()?.let { File(it, "home_cache_$owner.json") }

    /** Remove the legacy shared cache file (pre-owner scheme). */
    private fun removeLegacy() {
        directory()?.let { File(it, "home_cache.json").delete() }
    }

    /** Возвращает кеш текущего пользователя [owner], или null если:
     *   - нет владельца в сессии или он не совпадает с [owner]
     *   - файл отсутствует или короче 32 байт
     *   - файл старше [MAX_AGE_MS]
     *   - файл повреждён
     *
     *  Legacy shared cache-файл без user_id удаляется при каждом вызове. */
    suspend fun read(owner: Int): HomeResponse? = withContext(Dispatchers.IO) { lock.withLock {
        removeLegacy()
        val currentUserId = ApiClient.sessionStore().getUser()?.id
        // A null session user never equals an Int owner, so signed-out reads always miss.
        if (currentUserId != owner) return@withLock null

        val target = file(owner) ?: return@withLock null
        // Files under 32 bytes are treated as absent rather than handed to the decoder.
        if (!target.isFile || target.length() < 32) return@withLock null
        // Age comes from the file's modification time, so a clock moved backwards yields a
        // negative age that passes the check.
        val age = System.currentTimeMillis() - target.lastModified()
        if (age > MAX_AGE_MS) return@withLock null
        // Malformed or schema-mismatched JSON decodes to null instead of throwing.
        val result = runCatching {
            ApiClient.json.decodeFromString(HomeResponse.serializer(), target.readText())
        }.getOrNull()
        // Владелец мог смениться, пока читался файл.
        val currentUserIdAfter = ApiClient.sessionStore().getUser()?.id
        // Re-checked after decoding: if the session switched to another user while the file was
        // read, this user's feed is not returned to them.
        if (currentUserIdAfter != owner) return@withLock null
        result
    } }

    /** Пишет кеш для [owner]. Тихо падает на ошибке I/O — no-op. */
    suspend fun write(owner: Int, data: HomeResponse) = withContext(Dispatchers.IO) { lock.withLock {
        val currentUserId = ApiClient.sessionStore().getUser()?.id
        if (currentUserId != owner) return@withLock
        val target = file(owner) ?: return@withLock
        // I/O and encoding failures are swallowed; a stale `.tmp` may remain.
        runCatching {
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(ApiClient.json.encodeToString(HomeResponse.serializer(), data))
            // Writing to a sibling temp file and then replacing the target means readers never see
            // a half-written cache; a failed write leaves the previous file intact.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        Unit
    } }

    /** Удаляет кеш. [owner] — id user'а, которому принадлежит кеш.
     *  Удаляет и его файл, и legacy-версию. */
    suspend fun clear(owner: Int?) = withContext(Dispatchers.IO) { lock.withLock {
        removeLegacy()
        // A null owner only removes the legacy file.
        if (owner != null) file(owner)?.delete()
    } }
}
