/*
 * Painting state: the painting itself, whether touches paint, and the current brush, which must be
 * assigned before it is read.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting

class BrushSettings {
    val painting = Painting()
    var isInEditMode = false
    lateinit var brush: Brush
}
