/*
 * A RectF handed out from a shared pool: obtain reuses a recycled instance or makes a new one, and
 * recycle empties the rect and puts it back.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

class MultiRect private constructor() : RectF() {

    /**
     * Do not use a rect after recycling it, because the next obtain may hand it out again.
     */
    fun recycle() = synchronized(pool) { pool.add(apply { setEmpty() }) }

    companion object {
        private val pool = ArrayList<MultiRect>()

        fun obtain() = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()

        fun obtain(rect: Rect) = obtain().apply { set(rect) }
    }
}
