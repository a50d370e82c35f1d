/*
 * Renders a square, rounded thumbnail for a URL, showing a placeholder icon until a bitmap is
 * available, and optionally makes the whole tile clickable. The bitmap comes from RemoteImages.
 * The cached copy is used as the initial state, so a URL that has already been loaded draws at
 * once. Loading then runs in a coroutine that is tied to the URL.
 */
package com.torvarix.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Thumbnail loaded from a URL. Shows a TreasureIcon in its place while the
 * image is loading or when it could not be loaded.
 */
@Composable
fun RemoteThumbnail(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    iconType: TreasureIconType = TreasureIconType.Camera,
    onEnlarge: (() -> Unit)? = null,
) {
    // Because key1 is url, a new url restarts the producer, with that url's cached bitmap as its
    // starting value. load returns null for a blank url or one that failed before, so the icon
    // stays.
    val image by produceState(initialValue = RemoteImages.cached(url), key1 = url) {
        value = RemoteImages.load(url)
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(Shape.card)
            .background(TreasureColors.creamDeep)
            .then(
                if (onEnlarge != null) Modifier.clickable(
                    onClickLabel = "See where this is on the shelf",
                    onClick = onEnlarge,
                ) else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(
                bitmap = image!!,
                contentDescription = contentDescription,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder icon is half the tile size, for example 22dp in the default 44dp
            // tile.
            TreasureIcon(
                type = iconType,
                modifier = Modifier.size(size / 2),
                tint = TreasureColors.inkSoft,
            )
        }
    }
}
