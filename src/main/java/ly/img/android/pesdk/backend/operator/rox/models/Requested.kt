/*
 * Pairs the world transformation with the region a draw should cover, as passed to
 * GlLayer.drawLayer.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

class Requested(val transformation: Transformation, val region: MultiRect)
