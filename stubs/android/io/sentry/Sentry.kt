// Stand-in for the Sentry SDK (io.sentry:sentry, sentry-android-core, sentry-okhttp): the error
// reporting service cannot be had here and the app's DSN is a placeholder. It takes the options the
// app sets and runs its breadcrumb filter; nothing is kept or leaves the device.
package io.sentry

class Breadcrumb {
    val data: MutableMap<String, Any?> = mutableMapOf()

    fun setData(key: String, value: Any?) {
        data[key] = value
    }
}

open class SentryOptions {
    var dsn: String? = null
    var environment: String? = null
    var release: String? = null
    var maxBreadcrumbs: Int = 100
    var isSendDefaultPii: Boolean = false
    var isAttachScreenshot: Boolean = false
    var isAttachViewHierarchy: Boolean = false
    var tracesSampleRate: Double? = null
    var isDebug: Boolean = false
    internal var beforeBreadcrumb: ((Breadcrumb, Any?) -> Breadcrumb?)? = null

    fun setBeforeBreadcrumb(callback: (Breadcrumb, Any?) -> Breadcrumb?) {
        beforeBreadcrumb = callback
    }
}

class Scope {
    fun setTag(key: String, value: String) {}
}

object Sentry {
    internal var options: SentryOptions? = null

    fun addBreadcrumb(crumb: Breadcrumb) {
        options?.beforeBreadcrumb?.invoke(crumb, null)
    }

    fun withScope(block: (Scope) -> Unit) = block(Scope())

    fun captureException(error: Throwable) {}
}
