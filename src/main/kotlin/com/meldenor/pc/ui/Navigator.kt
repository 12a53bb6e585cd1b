package com.meldenor.pc.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * مكدّس تنقّل بين الشاشات؛ كل سجل يحمل مفتاحاً فريداً.
 */
class Navigator(start: Screen) {
    /**
     * Never reset, so keys stay unique even after resetTo.
     */
    private var counter = 0

    val stack: SnapshotStateList<NavEntry> = mutableStateListOf(entry(start))
    /** مفاتيح السجلات المُزالة التي لم تكن معروضة. */
    val removedKeys: SnapshotStateList<String> = mutableStateListOf()

    val current: NavEntry get() = stack.last()

    private fun entry(s: Screen) = NavEntry(s, "e${counter++}")

    /** يفتح شاشة فوق الحالية. */
    fun push(s: Screen) { stack.add(entry(s)) }

    /** يستبدل الشاشة الحالية. */
    fun replace(s: Screen) {
        // Throws on an empty stack; every method keeps at least one entry.
        val old = stack.removeAt(stack.lastIndex)
        stack.add(entry(s))
        drop(old, displayed = true)
    }

    /** يُبعد الحالية ويعيد true، إلا إن كانت الجذر فيعيد false
     *  ويترك المكدّس كما هو. */
    fun pop(): Boolean {
        if (stack.size <= 1) return false
        drop(stack.removeAt(stack.lastIndex), displayed = true)
        // The revealed entry counts a new visit.
        stack.last().visits++
        return true
    }

    /** يفرّغ المكدّس ويبدأ من جديد بالشاشة المعطاة. */
    fun resetTo(s: Screen) {
        val old = stack.toList()
        stack.clear()
        stack.add(entry(s))
        // Only the previously displayed top keeps its store; the rest are cleared immediately.
        old.forEachIndexed { i, e -> drop(e, displayed = i == old.lastIndex) }
    }

    /** فتح تبويب: إن كانت الشاشة الحالية هي الهدف يُزاد عدّاد زياراتها؛
     *  وإلا تُبعد كل الشاشات حتى الجذر، ثم تُفتح الهدف فوقه ما لم يكن
     *  هو الجذر نفسه. */
    fun openTab(s: Screen) {
        if (stack.last().screen == s) {
            stack.last().visits++
            return
        }
        val top = stack.last()
        while (stack.size > 1) {
            val e = stack.removeAt(stack.lastIndex)
            // Only the old top was on screen; entries beneath it are cleared now.
            drop(e, displayed = e === top)
        }
        if (stack.last().screen != s) push(s)
        else stack.last().visits++
    }

    /**
     * A displayed entry keeps its store and key, so clearing them is left to the caller.
     */
    private fun drop(e: NavEntry, displayed: Boolean) {
        e.removed = true
        // غير المعروضة تُفرَّغ فوراً ويُسجَّل مفتاحها
        if (!displayed) {
            e.viewModelStore.clear()
            removedKeys.add(e.key)
        }
    }
}

val LocalNavigator = staticCompositionLocalOf<Navigator> { error("no navigator") }
