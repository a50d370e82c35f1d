package com.torvarix.app.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class ItemContentTypeLambda(
    private val contentType: Function1<@ParameterName(name = "item") Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
