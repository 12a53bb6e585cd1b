/*
 * Names three button styles: Primary, Secondary and Ghost.
 */
package com.meldenor.app.ui.components

enum class ButtonVariant { Primary, Secondary, Ghost }
