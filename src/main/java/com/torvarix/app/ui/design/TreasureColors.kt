/*
 * Named fixed colours for the design system, grouped into ink, blue, gold, paper, line, success
 * and dark families. The components and page scaffold shown pick colours from here by name, often
 * choosing between a pair such as ink and inkSoft, or paper and ink, by state or style.
 */
package com.torvarix.app.ui.design

import androidx.compose.ui.graphics.Color

object TreasureColors {
    // ----- Ink -----
    val ink        = Color(0xFF171717)
    val inkSoft    = Color(0xFF5C5C5A)

    // ----- Blue -----
    val blue       = Color(0xFF1B45C4)
    val blueSoft   = Color(0xFFEBF0FE)

    // ----- Gold -----
    val gold       = Color(0xFFFFD670)
    val goldEdge   = Color(0xFFC9A227)
    val goldGlow   = Color(0xFFF2CE6B)
    val goldDeep   = Color(0xFF755400)
    val goldSoft   = Color(0xFFFFF6DD)

    // ----- Neutral paper -----
    val cream      = Color(0xFFF7F6F2)
    val creamDeep  = Color(0xFFECEAE4)
    val paper      = Color(0xFFFFFFFF)  // Pure white

    // ----- Lines / muted -----
    val line       = Color(0xFFD6D2C8)
    /**
     * Used both as the unchecked switch track and as the tint of the Close glyph on the unchecked
     * thumb, so that glyph matches the track.
     */
    val switchOff  = Color(0xFFA9A49A)

    // ----- Success -----
    val success     = Color(0xFF246B49)
    val successSoft = Color(0xFFDDEFE5)

    // ----- Dark -----
    val darkSurface = Color(0xFF26231E)
    val darkMuted   = Color(0xFFAAAAA4)
}
