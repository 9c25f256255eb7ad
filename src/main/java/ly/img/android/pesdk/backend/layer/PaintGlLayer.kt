/*
 * Draws the brush strokes of a Painting as an OpenGL layer over the image, a little at a time.
 * Touch events add points relative to the image rect and call render(). onDrawLayer draws each
 * chunk into a chunk buffer and adds finished chunks to an accumulating frame buffer. It shows
 * both, with a point budget per pass, and calls render() again when a pass stops short.
 * Frame-buffer snapshots go to BrushHistoryCache, so a cleared buffer is rebuilt from the latest
 * cached chunk instead of from the first chunk. setImageRect has to run before glSetup and before
 * touch events.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import android.opengl.GLES20
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import android.view.MotionEvent
import android.widget.Toast

import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.brush.BrushHistoryCache
import ly.img.android.pesdk.backend.brush.R
import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The layer registers as the painting's callback while attached to the UI, so chunk changes made
 * elsewhere trigger redraws and, where needed, a full rebuild.
 */
open class PaintGlLayer(stateHandler: StateHandler, private val brushSettings: BrushSettings) : GlLayer(stateHandler),
        Painting.Callback {

    /**
     * glSetup sizes both frame buffers from these image bounds, and onDrawLayer uses them as the
     * on-screen quad.
     */
    private val imageRect = RectRecycler.obtain()
    private lateinit var relativeImageContext: RelativeContext
    private lateinit var relativeBufferContext: RelativeContext

    protected val painting: Painting
        get() = brushSettings.painting

    private val transformSettings: TransformSettings by stateHandlerResolve<TransformSettings>()

    private lateinit var shapeDrawProgram: GlProgramShapeDraw
    private lateinit var cacheDrawTexture: GlImageTexture

    private lateinit var frameBufferTexture: GlFrameBufferTexture
    private lateinit var chunkBufferTexture: GlFrameBufferTexture

    private lateinit var imageShape: GlRect
    private lateinit var stageShape: GlShape

    private lateinit var glDrawScissor: GlClearScissor
    private lateinit var glDisplayScissor: GlClearScissor
    private lateinit var paintChunkDrawer: PaintChunkDrawer
    /**
     * Length of the current chunk already drawn into chunkBufferTexture. A value of 0 means the
     * chunk starts fresh, so its buffer is cleared first.
     */
    private var lastDrawnChunkLength = 0f
    /**
     * Index of the first chunk not yet added to frameBufferTexture. The last chunk in the list is
     * never added, so in steady state this stays at most size - 1.
     */
    private var lastDrawnChunkIndex = 0
    private var clearFrameBuffer = true
    /**
     * A snapshot is taken only once this count reaches MAX_POINTS_DRAWN_PER_FRAME.
     */
    private var pointDrawCountSinceLastCache = 0

    private val mapCordsToOpenGlMatrix = Transformation.permanent()
    private val pointAllocation = floatArrayOf(0f, 0f)
    protected var isAvailable = false
    protected var ignoreEvents = false
    protected var isValidEventChain = false

    /**
     * A chunk that has been added to the frame buffer is a cache candidate only if the index after
     * it is at least this value. For example, with 3 chunks at construction the value is 2: the
     * chunk at index 1 qualifies, but the chunk at index 0 does not.
     */
    private var firstSaveStateChunkId: Int

    /**
     * One-element array that drawGl reads and writes as the remaining budget. A negative value
     * afterwards means the budget ran out partway through a chunk.
     */
    private val limitDrawPoints = intArrayOf(MAX_POINTS_DRAWN_PER_FRAME)

    init {
        painting.paintChunks.lock()
        firstSaveStateChunkId = painting.paintChunks.size - 1
        painting.paintChunks.unlock()
    }

    @MainThread
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    //// DRAW STUFF

    override fun glSetup() {
        glDrawScissor = GlClearScissor()
        glDisplayScissor = GlClearScissor()
        shapeDrawProgram = GlProgramShapeDraw()

        cacheDrawTexture = GlImageTexture().apply {
            setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }

        // Buffer widths are rounded up to the next multiple of 8
        imageRectWidthOverhang = (8 - imageRect.width() % 8) % 8

        // For example, an image 1001 wide has 1001 % 8 = 1, so the overhang is 7 and the buffers
        // are 1008 wide. An image 1000 wide gets an overhang of 0.
        frameBufferTexture = GlFrameBufferTexture(
                imageRect.width() + imageRectWidthOverhang,
                imageRect.height()).apply {
            setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }

        chunkBufferTexture = GlFrameBufferTexture(
                imageRect.width() + imageRectWidthOverhang,
                imageRect.height()).apply {
            setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }

        val normalizedBufferRightOverlap = (imageRect.width() + imageRectWidthOverhang).toFloat() / imageRect.width()

        val variedCoord = floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
        GlShape.normalizeToVertexCords(variedCoord, 1f, 1f)
        // The source x of 1008 / 1001 ≈ 1.007 reaches the buffer's right edge. Image x = 1
        // therefore lands at 1001/1008 of the buffer, so strokes line up with the unpadded image.
        // The point pairs also flip y.
        mapCordsToOpenGlMatrix.setToCordsMapping(
                floatArrayOf(0f, 0f, 0f, 1f, normalizedBufferRightOverlap, 0f, normalizedBufferRightOverlap, 1f),
                variedCoord)

        paintChunkDrawer = PaintChunkDrawer()

        paintChunkDrawer.setupForGl()
        imageShape = GlRect(false)
        stageShape = GlShape(true)

        isAvailable = true
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        painting.removeCallback(this)
        super.onDetachedFromUI(stateHandler)
    }

    /**
     * Drops a chunk that was started but not finalized. If one was removed, it runs the same
     * rebuild check as any list change.
     */
    fun onTouchEnd() {
        if (painting.removeUnfinishedChunk()) {
            paintingChunkListChanged(painting)
        }
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
        if (!brushSettings.isInEditMode) {
            return
        }


        // A checkpoint discards any unfinished chunk, starts a new one with the current brush and
        // opens a valid event chain. Events without a preceding checkpoint add nothing.
        if (event.isCheckpoint) {
            if (!hasMemoryToDraw()) {
                // Show only one warning
                if (!ignoreEvents) {
                    Toast.makeText(PESDK.getAppContext(), R.string.pesdk_brush_text_bufferOverflowWarning, Toast.LENGTH_SHORT).show()
                    ignoreEvents = true
                }
                return
            }

            ignoreEvents = false
            painting.removeUnfinishedChunk()
            painting.startPaintChunk(brushSettings.brush)
            isValidEventChain = true
        }


        if (!ignoreEvents && isValidEventChain) {
            val interpolatedPosition: FloatArray = event.getInterpolatedPosition(pointAllocation)
            val relativePosition = relativeImageContext.toRelative(interpolatedPosition)
            painting.addPoint(relativePosition)

            // ACTION_UP closes the chain, so the next points need a new checkpoint.
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                if (painting.finalizePaintChunk()) {
                    paintingChunkFinished()
                }
                isValidEventChain = false
            }
            render()
        }
    }

    open fun isRelativeToCrop(): Boolean {
        return false
    }

    /**
     * Any two instances of the same class compare equal, whatever their state.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && javaClass == other.javaClass
    }

    @AnyThread
    private fun hasMemoryToDraw(): Boolean {
        return true
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        painting.addCallback(this)
    }

    /**
     * The GL buffers are not resized here. Their size is taken from imageRect when glSetup runs.
     */
    @MainThread
    override fun setImageRect(rect: Rect) {
        relativeImageContext = RelativeContext(rect)
        relativeBufferContext = RelativeContext(rect)
        imageRect.set(rect)
    }

    fun paintingChunkFinished() {
        render()
    }

    //// Callbacks

    override fun paintingHasChanged(painting: Painting) {
        render()
    }

    override fun paintingChunkCreate(painting: Painting, newChunk: PaintChunk) {
        render()
    }

    override fun paintingChunkDestroy(painting: Painting, removedChunk: PaintChunk) {
        clearFrameBuffer = true
        render()
    }

    override fun paintingChunkListChanged(painting: Painting) {
        painting.paintChunks.lock().let {
            val size = it.size
            painting.paintChunks.unlock()

            // For example, with chunks 0–3 already added and chunk 4 in progress, the index is 4.
            // An undo that leaves 4 chunks gives 4 <= 4, so the frame buffer still holds a stroke
            // that is gone and must be rebuilt.
            if (size <= lastDrawnChunkIndex) {
                clearFrameBuffer = true
            }
            render()
        }
    }

    override fun onDrawLayer(requested: Requested) {
        glDrawScissor.enable()
        // The list stays locked until after the snapshot near the end of this pass.
        val chunkList = painting.paintChunks.lock()

        var chunkNeedCached: PaintChunk? = null

        // startRecord(true) clears the buffer. The search then walks back from the newest chunk to
        // one with a snapshot, draws that bitmap as the base and resumes at the chunk after it.
        if (clearFrameBuffer) {
            lastDrawnChunkLength = 0f
            frameBufferTexture.startRecord(true)

            lastDrawnChunkIndex = lastDrawnChunkIndex.butMax(chunkList.size - 1)
            // Index 0 is never looked up. For example, with 6 chunks and a cache only for chunk 3,
            // chunks 5 and 4 miss, chunk 3 hits, and drawing resumes at chunk 4.
            while (lastDrawnChunkIndex > 0) {
                val cache = BrushHistoryCache.getCache(chunkList[lastDrawnChunkIndex])
                if (cache != null) {
                    stageShape.enable(shapeDrawProgram)
                    cacheDrawTexture.setBitmap(cache)
                    shapeDrawProgram.setUniformImage(cacheDrawTexture)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    stageShape.disable()
                    lastDrawnChunkIndex += 1
                    break
                }
                lastDrawnChunkIndex -= 1
            }
            // Brings a negative index back to 0, as with an empty list, where size - 1 is -1.
            lastDrawnChunkIndex = lastDrawnChunkIndex.butMin(0)
            clearFrameBuffer = false
            frameBufferTexture.stopRecord()
        }
        limitDrawPoints[0] = MAX_POINTS_DRAWN_PER_FRAME

        var drawNotFinished = false
        // Finished chunks other than the last are drawn over frameBufferTexture and the loop moves
        // on. The last chunk stays in chunkBufferTexture, because points may still be added to it.
        while (lastDrawnChunkIndex < chunkList.size) {
            val chunk = chunkList[lastDrawnChunkIndex]
            paintChunkDrawer.setChunk(chunk, relativeBufferContext)
            // Only a chunk starting at length 0 clears the chunk buffer. Otherwise drawing
            // continues from the length reached in earlier passes.
            chunkBufferTexture.startRecord(lastDrawnChunkLength == 0f)
            lastDrawnChunkLength = paintChunkDrawer.drawGl(mapCordsToOpenGlMatrix, lastDrawnChunkLength, limitDrawPoints)
            if (limitDrawPoints[0] >= 0 && lastDrawnChunkIndex < chunkList.size - 1) {
                lastDrawnChunkLength = 0f
                lastDrawnChunkIndex += 1
                chunkNeedCached = chunk.takeIf { lastDrawnChunkIndex >= firstSaveStateChunkId }
                // Points used equal the drop in budget. For example, 5000 falling to 3800 adds
                // 1200.
                pointDrawCountSinceLastCache += MAX_POINTS_DRAWN_PER_FRAME - limitDrawPoints[0]
                chunkBufferTexture.stopRecord()

                frameBufferTexture.startRecord(false)
                stageShape.enable(paintChunkDrawer.getChunkDrawGlProgram(chunkBufferTexture))
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                stageShape.disable()
                frameBufferTexture.stopRecord()
            } else {
                pointDrawCountSinceLastCache += MAX_POINTS_DRAWN_PER_FRAME - limitDrawPoints[0]
                chunkBufferTexture.stopRecord()
                // A negative budget means this chunk was cut short, so another render() is
                // requested after unlocking.
                drawNotFinished = limitDrawPoints[0] < 0
                break
            }
        }

        // At most one snapshot per pass, and only after enough points have been drawn. For
        // example, with a limit of 5000 and one 1200-point chunk per pass, the fifth pass reaches
        // 6000 and snapshots.
        if (pointDrawCountSinceLastCache < MAX_POINTS_DRAWN_PER_FRAME) {
            chunkNeedCached = null
        }

        val rect = MultiRect.obtain(imageRect)

        // Widening the quad by the overhang lets the padded buffer cover the image one to one,
        // with the padding past its right edge.
        rect.right += imageRectWidthOverhang

        imageShape.setShape(rect, requested.transformation, requested.region)
        rect.recycle()

        val fitRect = transformSettings.obtainFitRect(requested.transformation)
        glDisplayScissor.set(fitRect, requested.region)
        fitRect.recycle()

        glDisplayScissor.enable()
        imageShape.enable(shapeDrawProgram)
        shapeDrawProgram.setUniformImage(frameBufferTexture)
        imageShape.draw()
        imageShape.disable()
        // A non-zero length means a partly drawn chunk exists only in chunkBufferTexture, so it is
        // drawn on top of the accumulated strokes.
        if (lastDrawnChunkLength != 0f) {
            imageShape.enable(paintChunkDrawer.getChunkDrawGlProgram(chunkBufferTexture))
            imageShape.draw()
            imageShape.disable()
        }

        glDisplayScissor.disable()
        // At this point frameBufferTexture already contains the candidate chunk.
        cacheChunk(chunkNeedCached)
        chunkList.unlock()

        if (drawNotFinished) {
            render()
        }
        glDrawScissor.disable()
    }
    private var imageRectWidthOverhang = 0

    /**
     * Copies frameBufferTexture only when the chunk has no cache yet, and saves the copy
     * asynchronously. The counter resets for any candidate, even one that already had a cache.
     */
    @WorkerThread
    private fun cacheChunk(chunk: PaintChunk?) {
        if (chunk != null && hasMemoryToDraw()) {
            if (!BrushHistoryCache.hasCache(chunk)) {
                val cache = frameBufferTexture.copyToRaw(null)
                BrushHistoryCache.saveCacheAsync(chunk, cache)
            }
            pointDrawCountSinceLastCache = 0
        }
    }

    companion object {
        /**
         * This value serves both as the point budget per pass and as the point threshold between
         * snapshots.
         */
        var MAX_POINTS_DRAWN_PER_FRAME = 5000
    }
}
