// Stand-in for ML Kit's TextRecognizer (text-recognition; its native OCR model does not run here, and
// no pure-JVM package on Maven Central reads text from pixels; the OCR engines there wrap a native
// Tesseract): it plainly finds no text in any frame, so the price reader sees no price and the
// shopper types it.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class TextRecognizer internal constructor() : AutoCloseable {
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<Text> =
        if (closed) Tasks.forException(IllegalStateException("This detector is already closed!"))
        else Tasks.forResult(Text(""))

    override fun close() {
        closed = true
    }
}
