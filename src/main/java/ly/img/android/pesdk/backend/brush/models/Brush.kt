package ly.img.android.pesdk.backend.brush.models

/** [size] relative to the image's longer side, [hardness] 0..1 (1 = hard edge), [color] ARGB. */
class Brush(val size: Float, val hardness: Float, val color: Int)
