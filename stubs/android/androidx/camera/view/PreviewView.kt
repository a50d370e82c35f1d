// Stand-in for CameraX's PreviewView (camera-view): draws the stand-in camera's picture
// (androidx.camera.core.StandInCamera) that a bound Preview hands to its surfaceProvider, scaled to
// fill the view and centred (FILL_CENTER).
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {

    enum class ScaleType { FILL_CENTER }

    enum class ImplementationMode { COMPATIBLE }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            invalidate()
        }
    var implementationMode: ImplementationMode = ImplementationMode.COMPATIBLE

    private var frame: Bitmap? = null

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { bitmap ->
        frame = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = frame ?: return
        if (width == 0 || height == 0) return
        val sx = width.toFloat() / bitmap.width
        val sy = height.toFloat() / bitmap.height
        val scale = maxOf(sx, sy)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postTranslate((width - bitmap.width * scale) / 2f, (height - bitmap.height * scale) / 2f)
        }
        canvas.drawBitmap(bitmap, matrix, null)
    }
}
