/*
 * Lists the glyphs TreasureIcon can draw, one drawing branch per value.
 */
package com.torvarix.app.ui.design

/** Available icon glyphs. */
enum class TreasureIconType {
    Home, List, Hunt, Person, Search,
    Arrow, Back, Close, Pin, Camera, Map, Share, Plus, Check,
    Target,
}
