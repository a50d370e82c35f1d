/*
 * Checks under Robolectric that the packaged manifest and resources load, so that the application
 * context resolves the app name string and reports the expected package name.
 */
package com.torvarix.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun packagedResourcesResolve() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("Treasure Hunt", context.getString(R.string.app_name))
        assertEquals("com.torvarix.app", context.packageName)
    }
}
