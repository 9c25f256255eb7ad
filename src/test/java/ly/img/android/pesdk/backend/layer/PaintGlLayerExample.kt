/*
 * Runs a painting layer end to end under Robolectric. It sets a brush and a 1.5x world scale,
 * feeds two horizontal strokes as touch events, and draws frames until no render is requested. It
 * then prints each stroke's point count, its first point and whether a snapshot was stored, along
 * with the number of frames.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.*
import android.view.MotionEvent.*
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.brush.*
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.*
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class PaintGlLayerExample {
    @Test
    fun run() {
        PESDK.init(RuntimeEnvironment.getApplication())
        val states = StateHandler()
        val settings = states[BrushSettings::class].apply { isInEditMode = true; brush = Brush(0.05f, 0.8f, Color.BLUE) }
        val show = states[EditorShowState::class].apply { setTransformation(Matrix().apply { setScale(1.5f, 1.5f) }) }
        states[TransformSettings::class].cropRect.set(0f, 0f, 800f, 600f)
        // A smaller stamp budget per frame spreads drawing over more frames.
        PaintGlLayer.MAX_POINTS_DRAWN_PER_FRAME = 100
        val layer = PaintGlLayer(states, settings).apply { setImageRect(Rect(0, 0, 800, 600)); onAttachedToUI(states) }
        // At scale 1.5, screen x 100 to 1100 is image x about 67 to 733, and screen y 150 and 600
        // are image y 100 and 400, all inside the 800 x 600 image.
        for (y in listOf(150f, 600f)) for ((action, x) in listOf(ACTION_DOWN to 100f, ACTION_MOVE to 600f, ACTION_UP to 1100f))
            layer.onMotionEvent(TransformedMotionEvent(obtain(0, 0, action, x, y, 0), show.transformation))
        var frames = 0
        // The 1200 x 900 region is the 800 x 600 image at the 1.5 scale; the loop ends once a
        // frame leaves no new request.
        while (show.takeRenderRequest()) frames++.also { layer.drawLayer(Requested(show.transformation, MultiRect.obtain(Rect(0, 0, 1200, 900)))) }
        Thread.sleep(200) // snapshots are stored off this thread
        // Reading points[0] needs every chunk to have at least one point.
        for (c in settings.painting.paintChunks) println("stroke: ${c.points.size} points from ${c.points[0].toList()}, snapshot: ${BrushHistoryCache.hasCache(c)}")
        println("frames drawn: $frames")
    }
}
