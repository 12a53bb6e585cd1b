package com.meldenor.app.ui.screens.tv

/** The tabs of the home screen's tab bar; the TV app also has Downloads, which PC leaves out. */
enum class TvTab { Home, Search, Watchlist, Account, Downloads }
