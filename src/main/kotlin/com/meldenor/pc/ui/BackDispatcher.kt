package com.meldenor.pc.ui

/**
 * حلقة ردّ داخلي موحّدة للتطبيق. كل شاشة/حوار يسجّل معالج عودة عند
 * عرضه، والأحدث أولاً، والأول الذي يعيد true «يستهلك» الحدث.
 */
internal object BackDispatcher {
    /**
     * Handlers are compared by identity, so remove needs the same lambda instance that was pushed.
     */
    private val handlers = ArrayDeque<() -> Boolean>()

    fun push(handler: () -> Boolean) { handlers.addLast(handler) }

    /**
     * Removes the first equal instance; other handlers keep their order.
     */
    fun remove(handler: () -> Boolean) { handlers.remove(handler) }

    /** ينفّذ الأحدث، ثم الذي يليه ... حتى يستهلك أحدها الحدث. */
    fun dispatch(): Boolean = handlers.reversed().any { it() }
}
