// Stand-in for sentry-okhttp's interceptor (see io/sentry/Sentry.kt): each HTTP call becomes a
// breadcrumb that the Sentry stand-in filters.
package io.sentry.okhttp

import io.sentry.Breadcrumb
import io.sentry.Sentry
import okhttp3.Interceptor
import okhttp3.Response

class SentryOkHttpInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Sentry.addBreadcrumb(Breadcrumb().apply {
            setData("url", request.url.toString())
            setData("method", request.method)
            setData("status_code", response.code)
        })
        return response
    }
}
