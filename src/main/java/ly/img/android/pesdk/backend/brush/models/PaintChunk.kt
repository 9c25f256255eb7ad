/*
 * A stroke: its brush, its x, y points relative to the image, and whether more points may still be
 * added.
 */
package ly.img.android.pesdk.backend.brush.models

class PaintChunk(val brush: Brush) {
    val points = ArrayList<FloatArray>()
    var isFinished = false
}
