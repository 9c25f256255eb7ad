/*
 * Converts a point in a rectangle's pixel space to fractions of that rectangle; e.g. (200, 50) in
 * 0, 0, 400, 200 gives (0.5, 0.25). The rect is copied, so later changes by the caller have no
 * effect.
 */
package ly.img.android.pesdk.utils

import android.graphics.Rect

class RelativeContext(rect: Rect) {
    private val rect = Rect(rect)
    val width = rect.width().toFloat()
    val height = rect.height().toFloat()

    fun toRelative(point: FloatArray) = floatArrayOf((point[0] - rect.left) / width, (point[1] - rect.top) / height)
}
