/*
 * Runs ML Kit Latin text recognition on camera frames, turns PRICE-shaped text into cents, and
 * counts the consecutive frames each value appeared in. After each recognized frame, onStable
 * receives at most two values whose count reached STABLE_FRAMES, highest count first; the list may
 * be empty.
 */
package com.torvarix.app.recognition

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.torvarix.app.util.parsePriceToCents

/**
 * Live price capture: OCR price-like text and report only values that stayed
 * present for several consecutive frames.
 */
class PriceFrameAnalyzer(
    private val onStable: (List<PriceCandidate>) -> Unit,
) : ImageAnalysis.Analyzer {

    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    // Insertion-ordered counters: empty frames reset everything.
    private val streaks = LinkedHashMap<Long, Int>()

    @Volatile
    private var stopped = false

    override fun analyze(proxy: ImageProxy) {
        val mediaImage = proxy.image
        if (stopped || mediaImage == null) {
            proxy.close()
            return
        }
        val input = InputImage.fromMediaImage(mediaImage, proxy.imageInfo.rotationDegrees)
        submitFrame(input).addOnCompleteListener { proxy.close() }
    }

    internal fun submitFrame(input: InputImage): Task<Text> =
        recognizer.process(input)
            .addOnSuccessListener { text ->
                if (stopped) return@addOnSuccessListener
                // The set counts each cents value once per frame, however often the text repeats
                // it.
                val seen = PRICE.findAll(text.text)
                    .mapNotNull { parsePriceToCents(it.value) }
                    .toSet()
                // Example: 350 present in five frames in a row reaches 5 and is reported. One
                // frame without it drops the key, so its count restarts at 1, and a frame with no
                // price empties the map.
                seen.forEach { cents -> streaks[cents] = (streaks[cents] ?: 0) + 1 }
                // Frames without this price break its streak.
                streaks.keys.retainAll(seen)
                // The stable sort keeps map insertion order among equal counts, so of two tied
                // values the one inserted earlier comes first.
                onStable(
                    streaks.asSequence()
                        .filter { it.value >= STABLE_FRAMES }
                        .sortedByDescending { it.value }
                        .take(2)
                        .map { PriceCandidate(it.key, it.value) }
                        .toList(),
                )
            }

    /**
     * stopped is set before the recognizer closes, so callbacks already pending return without
     * touching streaks or calling onStable.
     */
    fun close() {
        stopped = true
        recognizer.close()
    }

    private companion object {
        const val STABLE_FRAMES = 5
    }
}
