package com.meldenor.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Session notices in Arabic, and a holder for the notice currently to show.
 */
object SessionNotice {

    // Asks the user to start a subscription from the phone app.
    const val SUBSCRIPTION_REQUIRED =
        "نسخة الكمبيوتر متاحة للمشتركين. اشترك من تطبيق KOVI على جوالك " +
            "(حسابي ← الاشتراك) ثم سجّل الدخول هنا."

    // Tells the user the subscription has ended and asks to renew it.
    const val SUBSCRIPTION_ENDED =
        "انتهى اشتراكك — نسخة الكمبيوتر للمشتركين. جدّده من تطبيق KOVI على " +
            "جوالك ثم سجّل الدخول هنا."

    /**
     * Null means no notice is pending; holders of the flow see each new value, and the same string
     * set twice emits once.
     */
    val message = MutableStateFlow<String?>(null)
}
