// Stand-in for gomobile's runtime class go.Seq (its Java half ships with each gomobile binding;
// none is served on Maven Central). The real touch() loads libgojni.so, the Go library behind
// the bound packages. Here that library is go.mobilemap.ShadowMobilemap, which Robolectric binds
// to Mobilemap's native methods (robolectric.properties), so there is nothing to load.
package go

object Seq {
    @JvmStatic
    fun touch() = Unit
}
