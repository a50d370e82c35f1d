// Stand-in for sentry-android-core's SentryAndroid (see io/sentry/Sentry.kt): applies the app's
// options to the in-memory Sentry stand-in.
package io.sentry.android.core

import android.content.Context
import io.sentry.Sentry
import io.sentry.SentryOptions

class SentryAndroidOptions : SentryOptions()

object SentryAndroid {
    fun init(context: Context, configuration: (SentryAndroidOptions) -> Unit) {
        Sentry.options = SentryAndroidOptions().also(configuration)
    }
}
