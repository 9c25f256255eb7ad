/*
 * Turns a rectangle inside a drawing region into a GL scissor box, so clears and draws between
 * enable and disable touch only that rectangle.
 */
package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20.*
import kotlin.math.roundToInt

class GlClearScissor {
    private var box: IntArray? = null

    fun set(rect: RectF, region: RectF) {
        // The y offset is measured from the region's bottom because GL window coordinates start at
        // the lower left; e.g. rect bottom 80 in a region with bottom 100 gives y 20.
        box = floatArrayOf(rect.left - region.left, region.bottom - rect.bottom, rect.width(), rect.height())
                .map { it.roundToInt() }.toIntArray()
    }

    /**
     * Does nothing until set has given a box.
     */
    fun enable() = box?.let {
        glEnable(GL_SCISSOR_TEST)
        glScissor(it[0], it[1], it[2], it[3])
    }

    fun disable() = glDisable(GL_SCISSOR_TEST)
}
