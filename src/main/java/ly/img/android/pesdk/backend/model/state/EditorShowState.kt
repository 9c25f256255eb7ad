/*
 * Shared view state: the world transformation, the attached layers to tell when it changes, and a
 * render-request flag. Any thread can raise the flag, and the drawing loop clears it with
 * takeRenderRequest.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.Transformation
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class EditorShowState {
    val transformation = Transformation()
    internal val layers = CopyOnWriteArrayList<GlLayer>()
    private val renderRequested = AtomicBoolean()

    fun setTransformation(matrix: Matrix) {
        // The values are copied, so later changes to the argument do not carry over.
        transformation.set(matrix)
        layers.forEach { it.onWorldTransformationChanged(this) }
    }

    fun requestRender() = renderRequested.set(true)

    /**
     * Returns true at most once, however many requests came in since the last call.
     */
    fun takeRenderRequest() = renderRequested.getAndSet(false)
}
