package com.torvarix.app.ui

/**
 * Default content type for list items: every item gets a null content type.
 */
object DefaultContentType : Function1<Any?, Any?> {
    /**
     * A null content type puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
