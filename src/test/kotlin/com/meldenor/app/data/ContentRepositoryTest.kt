package com.meldenor.app.data

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.testing.Backend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ContentRepositoryTest {
    /**
     * Runs before each test, so every test starts signed in before the repository is built.
     */
    init {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
    }

    private val repo = ContentRepository()

    @Test
    fun `home, rows, categories and a title down to its episode`() = runBlocking {
        val home = repo.home().getOrThrow()
        // The top 10 row must hold ranks 1 to 7, in order.
        assertEquals((1..7).toList(), home.rows.first { it.kind == "top10" }.items.map { it.rank })
        // hasMore true means the row has items past these two.
        assertEquals(listOf(102, 103) to true, repo.row(3, 1, 2).getOrThrow().let { p -> p.items.map { it.id } to p.hasMore })
        assertEquals(setOf(102, 202), repo.category("romance").getOrThrow().items.map { it.id }.toSet())

        val series = repo.series(101).getOrThrow()
        assertEquals("Shadows of Seoul" to listOf(1011, 1012), series.titleEn to series.seasonsList.map { it.id })
        assertEquals(listOf(1011, 1012), repo.seasons(101).getOrThrow().map { it.id })
        assertEquals(listOf(10121, 10122, 10123), repo.episodes(1012).getOrThrow().map { it.id })
        val episode = repo.episode(10112).getOrThrow()
        // Qualities come in ascending height.
        assertEquals(listOf(360, 720), episode.qualities.map { it.height })
        // now() is divided by 1000, so the expiry is compared in seconds and must still lie ahead.
        assertTrue(episode.linkExpiresAt!! > ApiClient.Clock.now() / 1000 && episode.scenes.isNotEmpty())
        assertTrue(201 in repo.similar(101).getOrThrow().items.map { it.id })
    }

    @Test
    fun `people and reviews`() = runBlocking {
        assertEquals(listOf(101, 104), repo.person("Kim Soo-jin").getOrThrow().works.map { it.id })
        repo.writeReview(104, 4, "نهاية موفقة").getOrThrow()
        // The review just written must come first in the list.
        assertEquals("نهاية موفقة", repo.reviews(104).getOrThrow().items.first().text)
    }
}
