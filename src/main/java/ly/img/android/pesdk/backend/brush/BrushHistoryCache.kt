/*
 * Keeps one bitmap snapshot per paint chunk, with weak keys, so an entry goes away once nothing
 * else refers to its chunk. Saves run on a background thread, so hasCache can stay false for a
 * short time after saveCacheAsync returns.
 */
package ly.img.android.pesdk.backend.brush

import android.graphics.Bitmap
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import java.util.WeakHashMap
import java.util.concurrent.Executors

object BrushHistoryCache {
    private val caches = WeakHashMap<PaintChunk, Bitmap>()
    /**
     * A single thread applies saves in the order they were submitted.
     */
    private val saver = Executors.newSingleThreadExecutor()

    fun hasCache(chunk: PaintChunk) = getCache(chunk) != null

    fun getCache(chunk: PaintChunk): Bitmap? = synchronized(caches) { caches[chunk] }

    fun saveCacheAsync(chunk: PaintChunk, bitmap: Bitmap) = saver.execute { synchronized(caches) { caches[chunk] = bitmap } }
}
