// Stand-in for the native half of the gomobile binding com.torvarix.mobilemap.Mobilemap: the
// functions libgojni.so exports for it (_init, version, reconstructFile). The Go core is not in
// this repository; Reconstruction.kt beside this file computes a plain map from the survey
// archive instead. Mobilemap.java stays as generated: Robolectric instruments its package and
// binds its native methods to this shadow (src/test/resources/robolectric.properties).
package go.mobilemap

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.torvarix.mobilemap.Mobilemap", isInAndroidSdk = false)
class ShadowMobilemap {
    companion object {
        @JvmStatic
        @Implementation
        fun _init() = Unit

        @JvmStatic
        @Implementation
        fun version(): String = Reconstruction.VERSION

        /** [token] is the absolute path of a survey zip; the answer is the live preview JSON. */
        @JvmStatic
        @Implementation
        fun reconstructFile(token: String): String = Reconstruction.reconstructFile(token)
    }
}
