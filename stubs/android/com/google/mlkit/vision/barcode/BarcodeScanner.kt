// Stand-in for ML Kit's BarcodeScanner (barcode-scanning; its native detector does not run here):
// decodes the barcodes in a frame's luminance with ZXing (com.google.zxing:core), limited to the
// formats of the options, and answers with a completed Task as the real client's listeners expect.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) : AutoCloseable {

    private val formats = options.formats.mapNotNull { ZXING_FORMATS[it] }
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed!"))
        return try {
            // Decodes on the calling thread and hands back an already completed Task, unlike ML
            // Kit, whose process runs detection in the background.
            Tasks.forResult(decode(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun decode(image: InputImage): List<Barcode> {
        val (width, height, luminance) = image.luminance()
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        val reader = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true))
        }
        val results = try {
            GenericMultipleBarcodeReader(reader).decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
        } catch (_: NotFoundException) {
            emptyArray()
        }
        // Only the text is kept, unlike ML Kit's Barcode, which also reports the format and
        // position.
        return results.map { Barcode(it.text) }
    }

    override fun close() {
        closed = true
    }

    private companion object {
        val ZXING_FORMATS = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
        )
    }
}
