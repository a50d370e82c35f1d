// Stand-in for the Sentry SDK (io.sentry:sentry, sentry-android-core, sentry-okhttp): the error
// reporting service cannot be had here and the app's DSN is a placeholder. It keeps the options the
// app sets, runs its breadcrumb filter, and holds breadcrumbs and captured events in memory;
// nothing leaves the device.
package io.sentry

class Breadcrumb(val message: String? = null) {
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
    val tags: MutableMap<String, String> = mutableMapOf()

    fun setTag(key: String, value: String) {
        tags[key] = value
    }
}

object Sentry {
    internal var options: SentryOptions? = null
    private var scope = Scope()
    val breadcrumbs: MutableList<Breadcrumb> = mutableListOf()
    val events: MutableList<Pair<Throwable, Map<String, String>>> = mutableListOf()

    fun addBreadcrumb(crumb: Breadcrumb) = synchronized(this) {
        val options = options ?: return
        val kept = options.beforeBreadcrumb?.invoke(crumb, null) ?: if (options.beforeBreadcrumb == null) crumb else null
        if (kept != null) {
            breadcrumbs += kept
            while (breadcrumbs.size > options.maxBreadcrumbs) breadcrumbs.removeAt(0)
        }
    }

    fun withScope(block: (Scope) -> Unit) = synchronized(this) {
        val outer = scope
        scope = Scope()
        try {
            block(scope)
        } finally {
            scope = outer
        }
    }

    fun captureException(error: Throwable) = synchronized(this) {
        if (options != null) events += error to scope.tags.toMap()
    }
}
