/*
 * Base class for layers drawn with GL. Attaching adds the layer to EditorShowState's layer list so
 * it hears about transformation changes, and detaching removes it. drawLayer runs glSetup once, at
 * the first draw, and then calls onDrawLayer. render only raises the shared render flag, and
 * whatever takes that flag decides when the frame is drawn.
 */
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class GlLayer(val stateHandler: StateHandler) {
    /**
     * Resolved from stateHandler at first use.
     */
    private val showState by stateHandlerResolve<EditorShowState>()
    private var isSetup = false

    abstract fun glSetup()

    abstract fun setImageRect(rect: Rect)

    abstract fun onMotionEvent(event: TransformedMotionEvent)

    protected abstract fun onDrawLayer(requested: Requested)

    open fun onAttachedToUI(stateHandler: StateHandler) {
        stateHandler[EditorShowState::class].layers.add(this)
    }

    open fun onDetachedFromUI(stateHandler: StateHandler) {
        stateHandler[EditorShowState::class].layers.remove(this)
    }

    /**
     * By default any change to the world transformation just asks for a new frame.
     */
    open fun onWorldTransformationChanged(showState: EditorShowState) = render()

    fun render() = showState.requestRender()

    fun drawLayer(requested: Requested) {
        // Setup is put off to the first draw, so the GL objects are created on the thread that
        // draws.
        if (!isSetup) glSetup()
        isSetup = true
        onDrawLayer(requested)
    }
}
