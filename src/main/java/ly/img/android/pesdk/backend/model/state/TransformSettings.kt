/*
 * Holds the crop rectangle and gives it back mapped through a transformation as a pooled rect.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

class TransformSettings {
    val cropRect = MultiRect.obtain()

    /**
     * The caller owns the returned rect and may recycle it; cropRect itself is not changed.
     */
    fun obtainFitRect(transformation: Transformation) = MultiRect.obtain().also { transformation.mapRect(it, cropRect) }
}
