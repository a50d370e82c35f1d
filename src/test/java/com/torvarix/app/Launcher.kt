package com.torvarix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import localserver.LocalServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start, run by the README's start command (`mvn -B test -Dtest=Launcher [-Dlink=<link>]`).
 * It does the host's part and no more: the local server, TreasureHuntApp (Robolectric creates it
 * from the manifest), WorkManager through the manifest's startup provider (AppTestRule), then
 * MainActivity through the manifest's launcher intent, or through the VIEW intent of a
 * shared-list or treasurehunter:// link. Once the first screen settles it prints the visible texts
 * and writes target/launcher/screen.png.
 *
 * Not a test: its name matches none of Surefire's test patterns, so `mvn test` leaves it out.
 */
@RunWith(Launcher.Host::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Launcher {
    /** Robolectric as the host, with native graphics where Robolectric ships them. */
    class Host(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        companion object {
            init {
                LocalServer.start()
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
        }
    }

    private val host = AppTestRule()
    private val screen = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(screen)

    @Test
    fun start() {
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val pm = host.app.packageManager
        val intent = if (link == null) {
            pm.getLaunchIntentForPackage(host.app.packageName)!!
        } else {
            // The link goes where the manifest's intent filters send it.
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(host.app.packageName)
            val activity = pm.resolveActivity(view, 0)!!.activityInfo
            view.setClassName(activity.packageName, activity.name)
        }
        println("Starting ${intent.component?.className} with $intent")
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            val texts = settle()
            println("---- visible texts ----")
            texts.forEach(::println)
            println("-----------------------")
            scenario.onActivity(::writePng)
        }
    }

    /** Lets the first screen settle: the texts stay the same for a second (at most 30 s). */
    private fun settle(): List<String> {
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val deadline = stableSince + 30_000
        while (System.currentTimeMillis() < deadline) {
            screen.waitForIdle()
            val now = visibleTexts()
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince > 1_000) {
                break
            }
            Thread.sleep(100)
        }
        return last
    }

    private fun visibleTexts(): List<String> = buildList {
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[${it.text}]") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
            node.children.forEach(::walk)
        }
        screen.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    }

    /** Draws the window into a bitmap with Robolectric's native graphics. */
    private fun writePng(activity: Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/launcher/screen.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}
