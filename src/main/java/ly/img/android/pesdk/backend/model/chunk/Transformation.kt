/*
 * A Matrix that can be set to the affine map taking three given points onto three others.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix() {

    fun setToCordsMapping(src: FloatArray, dst: FloatArray) {
        // Maps src's triangle back to the unit triangle and then onto dst's, so src point i lands
        // on dst point i; e.g. (0,0), (0,1), (2,0) go to (-1,1), (-1,-1), (1,1). Only the first
        // three points of each array count.
        triangle(src).invert(this)
        postConcat(triangle(dst))
    }

    // (0, 0), (1, 0), (0, 1) to the first three points.
    private fun triangle(p: FloatArray) = Matrix().apply {
        // Row-major values: the first two columns are the edges from p0 to p1 and from p0 to p2,
        // and the third is p0 as the translation.
        setValues(floatArrayOf(p[2] - p[0], p[4] - p[0], p[0], p[3] - p[1], p[5] - p[1], p[1], 0f, 0f, 1f))
    }

    companion object {
        fun permanent() = Transformation()
    }
}
