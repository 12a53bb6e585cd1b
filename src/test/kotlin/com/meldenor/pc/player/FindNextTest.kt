/*
 * Checks findNext against the replacement server's demo catalogue: after sign-in, each episode is
 * loaded through ContentRepository and the id of the episode findNext returns is compared, null
 * meaning there is none.
 */
package com.meldenor.pc.player

import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.testing.Backend
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FindNextTest {
    @Test
    fun `the next episode of the season, then the first of the next season, none at the end or for a film`() = runBlocking {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        val repo = ContentRepository()
        suspend fun next(id: Int) = findNext(repo.episode(id).getOrThrow())?.id
        assertEquals(10112, next(10111))
        assertEquals(10121, next(10113))
        assertNull(next(10123))
        assertNull(next(20111))
    }
}
