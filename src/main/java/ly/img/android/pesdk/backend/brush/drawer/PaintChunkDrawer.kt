/*
 * Turns a paint chunk's path of relative points into evenly spaced round brush stamps drawn as GL
 * points, and supplies the program that draws a chunk texture. setupForGl must run where GL calls
 * work, before any drawing, and setChunk must come before drawGl. Feeding the returned path length
 * back into drawGl continues a stroke where a stamp budget stopped it. The caller's matrix decides
 * where the stamps land.
 */
package ly.img.android.pesdk.backend.brush.drawer

import android.graphics.Color
import android.opengl.GLES20.*
import ly.img.android.opengl.programs.GlProgram
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.RelativeContext
import java.nio.*
import kotlin.math.hypot
import kotlin.math.max

/**
 * Stamps are placed one tenth of the brush size apart along the path.
 */
private const val STAMP_SPACING = 0.1f

class PaintChunkDrawer {
    private lateinit var stampProgram: GlProgram
    private lateinit var chunkProgram: GlProgramShapeDraw
    private lateinit var chunk: PaintChunk
    private lateinit var context: RelativeContext

    fun setupForGl() {
        // Each point fades from its centre to its rim. With hardness 0.5 the colour is full out to
        // a quarter of the point size and falls to zero at the rim; at hardness 1 the max keeps
        // the divisor at 0.001, so the edge is practically hard. The colour is premultiplied by
        // alpha to suit the blending that use turns on.
        stampProgram = GlProgram("attribute vec4 a_position; uniform float u_size; void main() { gl_Position = a_position; gl_PointSize = u_size; }",
                "precision mediump float; uniform vec4 u_color; uniform float u_hardness; void main() { gl_FragColor = vec4(u_color.rgb, 1.0)" +
                        " * u_color.a * clamp((1.0 - 2.0 * length(gl_PointCoord - 0.5)) / max(1.0 - u_hardness, 0.001), 0.0, 1.0); }")
        chunkProgram = GlProgramShapeDraw()
    }

    fun setChunk(chunk: PaintChunk, relativeContext: RelativeContext) {
        this.chunk = chunk
        context = relativeContext
    }

    // Returns the path length of the next stamp; limit[0] is left negative when spent.
    fun drawGl(matrix: Transformation, startLength: Float, limit: IntArray): Float {
        // Brush size is a fraction of the longer side; e.g. 0.1 on a 400 x 200 context is 40 px.
        val size = chunk.brush.size * max(context.width, context.height)
        val stamps = ArrayList<Float>()
        var next = startLength
        var walked = 0f
        stamping@ for (i in chunk.points.indices) {
            // The first point is paired with itself as a zero-length segment, so a path of one
            // point still gets its stamp at length 0.
            val from = chunk.points[max(i - 1, 0)]
            val to = chunk.points[i]
            // Relative coordinates are scaled back to pixels, so the spacing is even in image
            // space.
            val length = hypot((to[0] - from[0]) * context.width, (to[1] - from[1]) * context.height)
            // One segment can hold several stamps. A stamp exactly at a segment's end is taken
            // here and is not repeated in the next segment, because next has already moved past
            // it.
            while (next <= walked + length) {
                // Each stamp costs one unit of limit[0]. When the budget runs out the counter goes
                // negative and the whole walk ends, leaving next at the first stamp that was not
                // drawn.
                if (--limit[0] < 0) break@stamping
                // A zero-length segment puts its stamp on its start point instead of dividing by
                // zero.
                val t = if (length > 0f) (next - walked) / length else 0f
                stamps += from[0] + (to[0] - from[0]) * t
                stamps += from[1] + (to[1] - from[1]) * t
                // E.g. brush 0.1 on a 100 x 50 context gives size 10 and a stamp every pixel.
                next += size * STAMP_SPACING
            }
            walked += length
        }
        // No stamps happen when the budget is already spent or the path ends before next; then
        // next comes back unchanged.
        if (stamps.isEmpty()) return next
        // The mapped values go to gl_Position unchanged, so the matrix must produce clip-space
        // positions.
        val cords = stamps.toFloatArray().also { matrix.mapPoints(it) }
        stampProgram.use()
        val position = stampProgram.getAttribute("a_position")
        glEnableVertexAttribArray(position)
        glVertexAttribPointer(position, 2, GL_FLOAT, false, 0,
                ByteBuffer.allocateDirect(cords.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(cords).position(0))
        // The stamp diameter is given in render-target pixels.
        glUniform1f(stampProgram.getUniform("u_size"), size)
        glUniform1f(stampProgram.getUniform("u_hardness"), chunk.brush.hardness)
        // For an sRGB colour, Color.valueOf gives the components r, g, b, a as floats in 0..1.
        glUniform4fv(stampProgram.getUniform("u_color"), 1, Color.valueOf(chunk.brush.color).components, 0)
        // Each stamp has two floats, so the point count is half the array length.
        glDrawArrays(GL_POINTS, 0, cords.size / 2)
        glDisableVertexAttribArray(position)
        return next
    }

    /**
     * Binds the given texture to the shape program before returning it for drawing.
     */
    fun getChunkDrawGlProgram(texture: GlTexture): GlProgram = chunkProgram.apply { setUniformImage(texture) }
}
