/*
 * Checks the painting layer through touch events and frame counts: which touches create chunks and
 * points, how the per-frame stamp budget spreads a stroke over frames, how PaintChunkDrawer counts
 * stamps, that snapshots are saved and shorten a later redraw, and that the layer follows state
 * only while attached. The world transformation scales by 2 and then shifts by (10, 20), so screen
 * (410, 220) is image (200, 100), the centre of the 400 x 200 image.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.*
import android.view.MotionEvent.*
import ly.img.android.pesdk.backend.brush.*
import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer
import ly.img.android.pesdk.backend.brush.models.*
import ly.img.android.pesdk.backend.model.chunk.*
import ly.img.android.pesdk.backend.model.state.*
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaintGlLayerTest {
    private val states = StateHandler()
    /**
     * A brush of 0.1 on the 400 px long side is 40 px, so stamps are 4 px apart.
     */
    private val settings = states[BrushSettings::class].apply { isInEditMode = true; brush = Brush(0.1f, 0.5f, Color.RED) }
    private val painting = settings.painting
    private val show = states[EditorShowState::class].apply { setTransformation(Matrix().apply { setScale(2f, 2f); postTranslate(10f, 20f) }) }
    /**
     * Not attached here; only followsChangesOnlyWhileAttached attaches it.
     */
    private val layer = PaintGlLayer(states, settings).apply { setImageRect(Rect(0, 0, 400, 200)) }

    @After
    fun restoreBudget() {
        // The budget is shared across tests, so every change to it is undone after each one.
        PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = 5000
    }

    /**
     * Builds an event with one pointer per x, y pair, mapped through the current world
     * transformation.
     */
    private fun event(action: Int, vararg xy: Float) = TransformedMotionEvent(obtain(0, 0, action, xy.size / 2,
            Array(xy.size / 2) { PointerProperties().apply { id = it } },
            Array(xy.size / 2) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0), show.transformation)

    private fun touch(action: Int, vararg xy: Float) = layer.onMotionEvent(event(action, *xy))

    // 400 image px with a 40 px brush: 101 stamps.
    private fun stroke() {
        // Screen x 10 to 810 at y 220 is image x 0 to 400 at y 100.
        touch(ACTION_DOWN, 10f, 220f)
        touch(ACTION_UP, 810f, 220f)
    }

    private fun frames(): Int {
        var count = 0
        // Draws one frame per pending request over 820 x 420, which covers the image scaled to 800
        // x 400 plus its (10, 20) offset.
        while (show.takeRenderRequest()) count++.also { layer.drawLayer(Requested(show.transformation, MultiRect.obtain(Rect(0, 0, 820, 420)))) }
        return count
    }

    @Test
    fun paintsStrokesByTouch() {
        touch(ACTION_DOWN, 410f, 220f)
        touch(ACTION_MOVE, 430f, 220f)
        // Down, move and up make one chunk of three points.
        touch(ACTION_UP, 450f, 220f)
        touch(ACTION_DOWN, 410f, 220f)
        touch(ACTION_POINTER_DOWN, 410f, 220f, 430f, 240f)
        val chunks = painting.paintChunks
        assertEquals(listOf(3, 1), chunks.map { it.points.size })
        // The second chunk begins at the two fingers' average, screen (420, 230), which is image
        // (205, 105), or (0.5125, 0.525) relative.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.5125f, 0.525f), chunks[0].points[0] + chunks[1].points[0], 1e-6f)
        layer.onTouchEnd()
        settings.isInEditMode = false
        touch(ACTION_DOWN, 410f, 220f)
        // With edit mode off, a new touch adds no chunk.
        assertEquals(listOf(3), chunks.map { it.points.size })
    }

    @Test
    fun paintingAndCheckpointRules() {
        stroke()
        // After a complete stroke nothing is left unfinished, so both calls return false.
        assertFalse(painting.finalizePaintChunk() || painting.removeUnfinishedChunk())
        val actions = listOf(ACTION_DOWN, ACTION_POINTER_DOWN, ACTION_POINTER_UP, ACTION_MOVE, ACTION_UP)
        assertEquals(listOf(true, true, true, false, false), actions.map { event(it, 0f, 0f).isCheckpoint })
    }

    @Test
    fun drawsWithinThePointBudgetFrameByFrame() {
        PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = 20
        stroke()
        // 101 stamps at 20 per frame need 6 frames, because each frame with stamps left asks for
        // the next one.
        assertEquals(6, frames())
    }

    @Test
    fun drawingRules() {
        // Brush 0.1 on a 100 x 50 context is a 10 px stamp placed every pixel.
        val chunk = PaintChunk(Brush(0.1f, 1f, Color.RED)).apply { points += floatArrayOf(0f, 0f) }
        val drawer = PaintChunkDrawer().apply { setupForGl(); setChunk(chunk, RelativeContext(Rect(0, 0, 100, 50))) }
        fun draw(start: Float, budget: Int) = intArrayOf(budget).let { listOf(drawer.drawGl(Transformation(), start, it), it[0].toFloat()) }
        // A single point gives one stamp at length 0, leaving next at 1 and the budget at 9.
        val onePoint = draw(0f, 10)
        chunk.points += floatArrayOf(0.1f, 0f) // 10 px, a stamp each pixel: 11 stamps
        // A budget of 5 stops with next at 5 and the counter at -1; resuming from 5 draws stamps 5
        // to 10, leaving next at 11 and the budget at 94.
        assertEquals(listOf(1f, 9f, 5f, -1f, 11f, 94f), onePoint + draw(0f, 5) + draw(5f, 100))

        val cords = floatArrayOf(0f, 0f, 0f, 1f, 2f, 0f)
        // Only the first three source points matter, so the two padding values are ignored, and
        // each point lands on its destination point.
        Transformation().apply { setToCordsMapping(cords + 9f + 9f, floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 0f, 0f)) }.mapPoints(cords)
        assertArrayEquals(floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f), cords, 1e-6f)
    }

    @Test
    fun savesSnapshotsAndRebuildsFromThem() {
        PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = 20
        repeat(3) { stroke() }
        // Three finished strokes, then a touch that starts a fourth chunk.
        touch(ACTION_DOWN, 10f, 220f)
        val fromFirst = frames()
        val merged = painting.paintChunks[1]
        // The snapshot is saved on another thread, so the test polls for up to about five seconds.
        for (i in 0..500) if (!BrushHistoryCache.hasCache(merged)) Thread.sleep(10)
        assertEquals(listOf(400, 200), BrushHistoryCache.getCache(merged)!!.run { listOf(width, height) })
        layer.onTouchEnd()
        // Once the touch ends and a snapshot exists, redrawing needs fewer frames than before.
        assertTrue(frames() < fromFirst)
    }

    @Test
    fun followsChangesOnlyWhileAttached() {
        layer.onAttachedToUI(states)
        painting.startPaintChunk(settings.brush)
        assertTrue(show.takeRenderRequest())
        show.setTransformation(Matrix())
        // While attached, both creating a chunk and changing the world transformation raise a
        // render request.
        assertTrue(show.takeRenderRequest())
        layer.onDetachedFromUI(states)
        painting.startPaintChunk(settings.brush)
        show.setTransformation(Matrix())
        // After detaching, neither of them raises a request.
        assertFalse(show.takeRenderRequest())
    }
}
