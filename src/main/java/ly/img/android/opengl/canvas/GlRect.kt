/*
 * Writes a transformed rectangle into the quad's vertices as normalized device coordinates within
 * a viewport region, and draws it as a four-vertex triangle strip.
 */
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20.*

class GlRect(isStatic: Boolean) : GlShape(isStatic) {

    fun setShape(rect: RectF, transformation: Matrix, region: RectF) {
        // The corners run bottom-left, bottom-right, top-left, top-right, which is the strip order
        // and matches GlShape's fixed texture coordinates (0,0), (1,0), (0,1), (1,1).
        val cords = floatArrayOf(rect.left, rect.bottom, rect.right, rect.bottom, rect.left, rect.top, rect.right, rect.top)
        transformation.mapPoints(cords)
        for (i in cords.indices step 2) {
            cords[i] -= region.left
            cords[i + 1] = region.bottom - cords[i + 1] // screen y points down, GL y up
        }
        normalizeToVertexCords(cords, region.width(), region.height())
        // The new vertices reach GL only for a non-static shape, because enable re-uploads them
        // only then.
        cords.copyInto(vertices)
    }

    fun draw() = glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
}
