/*
 * Wraps a touch event together with the inverse of the world transformation, so that positions
 * come back in image coordinates.
 */
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import android.view.MotionEvent.*
import ly.img.android.pesdk.backend.model.chunk.Transformation

class TransformedMotionEvent(private val event: MotionEvent, transformation: Transformation) {
    private val screenToImage = Transformation().also { transformation.invert(it) }

    val actionMasked get() = event.actionMasked

    /**
     * Only a first touch or a finger being added or lifted counts as a checkpoint; moves and the
     * final up do not.
     */
    val isCheckpoint get() = actionMasked in listOf(ACTION_DOWN, ACTION_POINTER_DOWN, ACTION_POINTER_UP)

    fun getInterpolatedPosition(out: FloatArray): FloatArray {
        val pointers = 0 until event.pointerCount
        // All pointers are averaged before mapping; e.g. screen points (410, 220) and (430, 240)
        // give (420, 230).
        out[0] = pointers.map { event.getX(it) }.average().toFloat()
        out[1] = pointers.map { event.getY(it) }.average().toFloat()
        return out.also { screenToImage.mapPoints(it) }
    }
}
