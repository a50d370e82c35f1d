package com.torvarix.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; every entry has alpha FF, so none is translucent.
 */
object TreasureColors {
    // ----- Ink -----
    val Ink        = Color(0xFF171717)
    val InkSoft    = Color(0xFF5C5C5A)

    // ----- Blue -----
    val Blue       = Color(0xFF1B45C4)
    /**
     * Each Soft variant is a much lighter tint of its base colour.
     */
    val BlueSoft   = Color(0xFFEBF0FE)

    // ----- Gold -----
    val Gold       = Color(0xFFFFD670)
    val GoldEdge   = Color(0xFFC9A227)
    val GoldGlow   = Color(0xFFF2CE6B)
    val GoldDeep   = Color(0xFF755400)
    val GoldSoft   = Color(0xFFFFF6DD)

    // ----- Neutral paper -----
    val Cream      = Color(0xFFF7F6F2)
    val CreamDeep  = Color(0xFFECEAE4)
    val Paper      = Color(0xFFFFFFFF)  // Pure white

    // ----- Lines / muted -----
    val Line       = Color(0xFFD6D2C8)
    val SwitchOff  = Color(0xFFA9A49A)

    // ----- Success -----
    val Success     = Color(0xFF246B49)
    val SuccessSoft = Color(0xFFDDEFE5)

    // ----- Dark -----
    val DarkSurface = Color(0xFF26231E)
    val DarkMuted   = Color(0xFFAAAAA4)
}
