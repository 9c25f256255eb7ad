/*
 * Clamp helpers: butMax caps a value from above and butMin from below; e.g. 7.butMax(5) is 5.
 */
package ly.img.android.pesdk.kotlin_extension

fun Int.butMax(max: Int) = coerceAtMost(max)

fun Int.butMin(min: Int) = coerceAtLeast(min)
