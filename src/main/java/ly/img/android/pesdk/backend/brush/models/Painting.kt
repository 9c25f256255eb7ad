/*
 * Holds the list of paint chunks and tells registered callbacks when a chunk is created, extended
 * or removed. New points go only to the last chunk, and only while it is unfinished. Every list
 * access runs under the list's own lock, and callbacks are called after that lock is released.
 */
package ly.img.android.pesdk.backend.brush.models

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class Painting {
    val paintChunks = PaintChunkList()
    /**
     * Copy-on-write lets callbacks be added or removed while a notification is running.
     */
    private val callbacks = CopyOnWriteArrayList<Callback>()

    fun addCallback(callback: Callback) = callbacks.add(callback)

    fun removeCallback(callback: Callback) = callbacks.remove(callback)

    fun startPaintChunk(brush: Brush) {
        val chunk = PaintChunk(brush)
        locked { it.add(chunk) }
        // Callbacks run after the lock is released.
        callbacks.forEach { it.paintingChunkCreate(this, chunk) }
    }

    fun addPoint(point: FloatArray) {
        // Only x and y are copied, so a longer or reused caller array does not change the stored
        // point. Nothing is notified when there is no unfinished chunk.
        if (locked { it.unfinished()?.points?.add(floatArrayOf(point[0], point[1])) } == true) {
            callbacks.forEach { it.paintingHasChanged(this) }
        }
    }

    /**
     * Returns true only when an unfinished last chunk existed and is now marked finished; no
     * callback is told.
     */
    fun finalizePaintChunk() = locked { it.unfinished()?.apply { isFinished = true } } != null

    fun removeUnfinishedChunk(): Boolean {
        // Removes the last chunk only if it is unfinished; finished chunks are never removed here.
        val chunk = locked { list -> list.unfinished()?.also { list.removeAt(list.size - 1) } } ?: return false
        callbacks.forEach { it.paintingChunkDestroy(this, chunk) }
        return true
    }

    /**
     * Runs the block under the list's mutex and always unlocks, even when the block throws.
     */
    private fun <T> locked(block: (PaintChunkList) -> T): T = try {
        block(paintChunks.lock())
    } finally {
        paintChunks.unlock()
    }

    /**
     * Null when the list is empty or its last chunk is already finished.
     */
    private fun PaintChunkList.unfinished() = lastOrNull()?.takeUnless { it.isFinished }

    class PaintChunkList : ArrayList<PaintChunk>() {
        private val mutex = ReentrantLock()

        /**
         * Returns the list itself so that locked can pass it straight to the block.
         */
        fun lock() = apply { mutex.lock() }

        fun unlock() = mutex.unlock()
    }

    interface Callback {
        fun paintingHasChanged(painting: Painting)
        fun paintingChunkCreate(painting: Painting, newChunk: PaintChunk)
        fun paintingChunkDestroy(painting: Painting, removedChunk: PaintChunk)
        fun paintingChunkListChanged(painting: Painting)
    }
}
