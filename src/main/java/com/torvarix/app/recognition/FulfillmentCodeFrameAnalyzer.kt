/*
 * Decodes camera frames with an ML Kit barcode scanner limited to FULFILLMENT_FORMATS and feeds
 * the first trimmed raw value into a ConsecutiveCodeGate whose acceptance rule is chosen by kind.
 * When the gate releases a code, the analyzer closes itself and calls onLocked once.
 */
package com.torvarix.app.recognition

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.torvarix.app.util.isValidGtin

/**
 * Stabilizes whichever code the user points at for the two-frame agreement rule.
 */
class FulfillmentCodeFrameAnalyzer(
    kind: FulfillmentCodeKind,
    private val onLocked: (String) -> Unit,
) : ImageAnalysis.Analyzer {

    private val scanner = BarcodeScanning.getClient(FULFILLMENT_FORMATS)
    private val gate = ConsecutiveCodeGate(
        when (kind) {
            FulfillmentCodeKind.PRODUCT_GTIN -> ::isValidGtin
            FulfillmentCodeKind.OPAQUE -> ::isValidOpaqueFulfillmentCode
        }
    )

    @Volatile
    private var closed = false

    override fun analyze(proxy: ImageProxy) {
        val mediaImage = proxy.image
        // Early returns still close the proxy so CameraX can deliver later frames.
        if (closed || mediaImage == null) {
            proxy.close()
            return
        }

        val input = InputImage.fromMediaImage(mediaImage, proxy.imageInfo.rotationDegrees)
        scanner.process(input)
            .addOnSuccessListener { barcodes ->
                if (closed) return@addOnSuccessListener
                // Only the first barcode that has a raw value is tried. A missing or rejected
                // value leaves the gate's previous code unchanged, so the sequence A, noise, A
                // still locks on A.
                val raw = barcodes.firstNotNullOfOrNull { it.rawValue?.trim() }
                gate.observe(raw)?.let { code ->
                    closed = true
                    onLocked(code)
                }
            }
            .addOnCompleteListener {
                proxy.close()
            }
    }

    fun close() {
        closed = true
        scanner.close()
    }
}
