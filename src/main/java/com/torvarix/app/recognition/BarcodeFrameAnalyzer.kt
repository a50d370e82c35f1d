package com.torvarix.app.recognition

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.torvarix.app.util.isValidGtin

/**
 * Live scan locks only when the SAME valid catalog barcode is read in two
 * consecutive frames.
 */
class BarcodeFrameAnalyzer(
    private val onLocked: (String) -> Unit,
) : ImageAnalysis.Analyzer {

    // Retail formats only.
    private val scanner = BarcodeScanning.getClient(RETAIL_FORMATS)
    /**
     * Only frames that yield a valid code update this, so the two matching reads may be separated
     * by frames with no valid code.
     */
    private var lastDecoded: String? = null

    @Volatile
    private var locked = false

    override fun analyze(proxy: ImageProxy) {
        val mediaImage = proxy.image
        if (locked || mediaImage == null) {
            proxy.close()
            return
        }
        val input = InputImage.fromMediaImage(mediaImage, proxy.imageInfo.rotationDegrees)
        // The proxy stays open until decoding ends, and the complete listener closes it on success
        // or failure so CameraX keeps delivering frames.
        submitFrame(input).addOnCompleteListener { proxy.close() }
    }

    /** Submits one frame for decode. Only the first barcode with a valid GTIN
     * counts; the analyzer locks once the same code is read in two
     * consecutive decoded frames. */
    internal fun submitFrame(input: InputImage): Task<List<Barcode>> =
        scanner.process(input).addOnSuccessListener { barcodes ->
            if (locked) return@addOnSuccessListener
            val value = barcodes.firstNotNullOfOrNull { barcode ->
                barcode.rawValue?.takeIf { isValidGtin(it) }
            }
            if (value != null) {
                if (value == lastDecoded) {
                    // Set before the callback so later results stop at the locked checks and
                    // onLocked fires at most once.
                    locked = true
                    onLocked(value)
                } else {
                    lastDecoded = value
                }
            }
        }

    fun close() {
        // Setting locked first makes queued frames close immediately and keeps onLocked from
        // firing after close.
        locked = true
        scanner.close()
    }
}
