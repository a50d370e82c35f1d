package com.torvarix.app.ui.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Corner shapes: card = 16dp, chip = 12dp, pill = 50%.
object Shape {
    val card = RoundedCornerShape(16.dp)
    val chip = RoundedCornerShape(12.dp)
    /**
     * The 50 is a percentage, so the ends stay fully round at any height.
     */
    val pill = RoundedCornerShape(50)
}
