package com.meldenor.pc

import androidx.compose.ui.window.ApplicationScope

/** Exits the application; handed to the window actions. */
internal class ExitApplicationAction(private val application: ApplicationScope) : () -> Unit {
    override fun invoke() {
        // Ends the whole application, not only this window.
        application.exitApplication()
    }
}
