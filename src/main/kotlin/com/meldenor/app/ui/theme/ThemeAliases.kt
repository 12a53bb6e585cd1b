package com.meldenor.app.ui.theme

// The components spell the theme's names in lower case.
val cairo = Cairo
val spaceGrotesk = SpaceGrotesk
val anton = Anton
val white = White
val ink100 = Ink100
val ink200 = Ink200
val ink400 = Ink400
val ink600 = Ink600
val ink800 = Ink800
val ink900 = Ink900
val red500 = Red500
val redGlow = RedGlow
val whiteAlpha18 = WhiteAlpha18
