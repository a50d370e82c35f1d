package com.torvarix.app.observability

import android.content.Context
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

/**
 * Observability via Sentry. The DSN is a build-time constant baked into the APK.
 *
 * PRIVACY CONTRACT: user identity, screenshots and view hierarchies are never
 * sent (sendDefaultPii off, no screenshot/view-hierarchy capture); breadcrumb
 * URLs lose their query strings; events can carry class-name-only exceptions
 * when the message itself may hold peer-supplied text.
 */
object Observability {

    private const val BREADCRUMBS = 200

    private const val DSN = "<SENTRY_DSN>"

    private const val ENVIRONMENT = "release"
    private const val RELEASE = "com.torvarix.app@0.0.25+25"

    // Set once Sentry has been initialized; report() is a no-op until then.
    @Volatile
    var isEnabled = false
        private set

    fun initialize(context: Context) {
        // A blank DSN leaves Sentry uninitialized and isEnabled false, so every later report()
        // call returns without sending anything.
        if (DSN.isBlank()) return
        SentryAndroid.init(context) { options ->
            options.dsn = DSN
            options.environment = ENVIRONMENT
            options.release = RELEASE
            options.maxBreadcrumbs = BREADCRUMBS
            options.isSendDefaultPii = false
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            // A zero sample rate sends no performance traces; only exceptions passed to report()
            // become events.
            options.tracesSampleRate = 0.0
            options.isDebug = false
            // Strip query strings from breadcrumb URLs before they can reach an event.
            options.setBeforeBreadcrumb { crumb, _ ->
                (crumb.data["url"] as? String)?.let { url ->
                    crumb.setData("url", url.substringBefore('?'))
                }
                // Returning the crumb keeps it; only its url data is rewritten, so a url ending in
                // "?q=x" is kept as everything before the '?'.
                crumb
            }
        }
        // Set only after init returns, so report() never reaches Sentry before these options
        // apply.
        isEnabled = true
    }

    /**
     * Reports a caught exception with an operation tag.
     *
     * When `redactMessage` is true, the exception's message is dropped before
     * it leaves the device: events carry class name only. Use at sites where
     * the message can carry peer-supplied text.
     */
    fun report(error: Throwable, operation: String, redactMessage: Boolean = false) {
        if (!isEnabled) return
        val sanitized = if (redactMessage) MessageWithheld(error) else error
        Sentry.withScope { scope ->
            scope.setTag("operation", operation)
            Sentry.captureException(sanitized)
        }
    }

    // Keeps the class name and origin frames (grouping intact) while
    // guaranteeing no peer-supplied text is attached.
    private class MessageWithheld(original: Throwable) :
        Throwable(original::class.java.name + ": message withheld") {
        init {
            // Copying the original frames groups events by where the error was thrown, not where
            // this wrapper was built; no cause is chained, so the original message never travels
            // along.
            stackTrace = original.stackTrace
        }
    }
}
