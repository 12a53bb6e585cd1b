package com.meldenor.pc.ui

import androidx.compose.ui.ImageComposeScene
import com.meldenor.testing.Backend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NavigatorTest {
    /**
     * Screens are compared rather than entries, since each entry carries its own key and visit
     * count.
     */
    private val Navigator.screens get() = stack.map { it.screen }

    @Test
    fun `moves count visits and list only the keys of entries dropped unseen`() {
        val nav = Navigator(Screen.Home)
        val home = nav.current
        nav.push(Screen.Search)
        val search = nav.current
        nav.push(Screen.Detail(1))
        val detail = nav.current

        // replace: the shown entry is removed, its key is left to the screen's own disposal
        nav.replace(Screen.Detail(2))
        // The shown entry is marked popped and removed, but its key is not listed below.
        assertTrue(detail.removed && detail.isPopped)
        assertEquals(listOf(Screen.Home, Screen.Search, Screen.Detail(2)), nav.screens)
        assertEquals(emptyList(), nav.removedKeys)

        // pop reveals Search as a new visit
        assertTrue(nav.pop())
        // Search's visits: one from the push, one from being revealed.
        assertEquals(2, search.visits)

        // openTab drops everything above the root: only the unseen entry's key is listed
        nav.push(Screen.Detail(3))
        nav.openTab(Screen.Watchlist)
        assertEquals(listOf(Screen.Home, Screen.Watchlist), nav.screens)
        assertEquals(listOf(search.key), nav.removedKeys.toList())
        // the same tab again only counts a visit; the root tab goes back to the root
        nav.openTab(Screen.Watchlist)
        assertEquals(2, nav.current.visits)
        nav.openTab(Screen.Home)
        assertEquals(listOf(Screen.Home), nav.screens)
        assertEquals(2, home.visits)
        // At the root, pop has nothing to remove and returns false.
        assertFalse(nav.pop())

        // resetTo: the root below the shown top is cleared and listed, keys stay unique
        nav.push(Screen.Account)
        val account = nav.current
        nav.resetTo(Screen.Login)
        assertEquals(listOf(Screen.Login), nav.screens)
        assertTrue(home.removed && account.removed)
        // Home lay under the shown Account, so its key is added after Search's. Account's own key
        // is not listed.
        assertEquals(listOf(search.key, home.key), nav.removedKeys.toList())
        // The new root gets a key none of the earlier entries had.
        assertFalse(nav.current.key in listOf(home, search, detail, account).map { it.key })
    }

    @Test
    fun `a screen left by going back loses its view models once it has faded out`() {
        Backend.start()
        lateinit var nav: Navigator
        val scene = ImageComposeScene(1366, 768) {
            PcApp(startSignedIn = false, initial = Screen.Watchlist, titleBar = { nav = LocalNavigator.current })
        }
        try {
            var nanos = 0L
            // Ten frames of 50 ms, 500 ms of scene time, let the screen transition finish.
            fun frames() = repeat(10) { scene.render(nanos); nanos += 50_000_000L }
            frames()
            nav.push(Screen.Detail(101))
            frames()
            val detail = nav.current
            assertTrue(detail.viewModelStore.keys().isNotEmpty())
            nav.pop()
            frames()
            // Once Detail was popped and its transition had run, its view models were cleared.
            assertEquals(emptySet(), detail.viewModelStore.keys())
        } finally {
            scene.close()
        }
    }
}
