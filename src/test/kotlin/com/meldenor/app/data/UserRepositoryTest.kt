package com.meldenor.app.data

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.repository.ApiException
import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.app.data.repository.UserRepository
import com.meldenor.testing.Backend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class UserRepositoryTest {
    private val repo = UserRepository()

    @Test
    fun `likes, history and continue watching`() = runBlocking {
        // Other tests may have left likes and history on this account, so only relative results
        // are checked.
        Backend.signIn("omar@kovi.test", "omar-pass-1")
        repo.like(103).getOrThrow()
        assertTrue(repo.isLiked(103).getOrThrow())
        repo.unlike(103).getOrThrow()
        assertFalse(repo.isLiked(103).getOrThrow())

        repo.updateHistory(10111, 300, 720, false).getOrThrow()
        // The second update is later, so its episode must lead the group.
        repo.updateHistory(10112, 60, 720, false).getOrThrow()
        val group = repo.history().getOrThrow().first()
        // Latest first; other tests may have left older entries of the same account behind.
        assertEquals(101 to listOf(10112, 10111), group.seriesId to group.items.map { it.episodeId }.take(2))
        // Continue watching must start at the latest episode and its saved position.
        val resume = ContentRepository().home().getOrThrow().rows.first { it.kind == "continue" }.items.first()
        assertEquals(Triple(101, 10112, 60), Triple(resume.id, resume.episodeId, resume.progressSeconds))
    }

    @Test
    fun `notifications, push tokens, an unpaid payment and devices`() = runBlocking {
        Backend.signIn("omar@kovi.test", "omar-pass-1")
        // Notifications come newest first.
        assertEquals(listOf(2, 1), repo.notifications().getOrThrow().items.map { it.id })
        repo.markNotificationsRead().getOrThrow()
        // Marking read sets lastReadId to the newest id.
        assertEquals(2, repo.notifications().getOrThrow().lastReadId)
        repo.registerPushToken("push-1").getOrThrow()
        repo.removePushToken("push-1").getOrThrow()

        // A requested payment stays pending and unpaid until it is paid.
        assertEquals("pending", repo.requestPayment("monthly").getOrThrow().status)
        assertFalse(repo.paymentStatus().getOrThrow().paid)

        val me = repo.me().getOrThrow()
        assertTrue(me.subscription!!.active)
        // Revoking this very device: its next call is refused and the session cleared.
        repo.revokeDevice(me.devices.single { it.current }.sessionId).getOrThrow()
        assertEquals("SESSION_REVOKED", (repo.me().exceptionOrNull() as ApiException).code)
        // The refusal also clears the stored token.
        assertNull(ApiClient.sessionStore().getAccessToken())
    }
}
