/*
 * Returns a new, empty Rect on every call; nothing is pooled.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
    fun obtain(): Rect = Rect()
}
