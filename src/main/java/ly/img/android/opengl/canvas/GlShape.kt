/*
 * Holds a quad's positions and texture coordinates in direct, native-order float buffers and binds
 * them to a program's a_position and a_texCoord attributes. Subclasses rewrite vertices, and
 * enable must follow such a change and come before drawing. disable turns off the same attribute
 * slots that enable looked up. The texture coordinates never change after construction.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20.*
import ly.img.android.opengl.programs.GlProgram
import java.nio.*

open class GlShape(private val isStatic: Boolean) {
    protected val vertices = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    // Each texture coordinate maps a corner from -1..1 to 0..1, e.g. (-1, 1) becomes (0, 1); they
    // are computed once from the initial vertices.
    private val buffers = arrayOf(vertices, FloatArray(8) { (vertices[it] + 1f) / 2f }).map {
        // 32 bytes hold eight floats, the x and y of four points.
        ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().put(it).position(0) as FloatBuffer
    }
    private val attributes = IntArray(2)

    fun enable(program: GlProgram) {
        program.use()
        // A static shape keeps the buffer filled at construction, so later edits to vertices have
        // no effect.
        if (!isStatic) buffers[0].put(vertices).position(0)
        listOf("a_position", "a_texCoord").forEachIndexed { i, name ->
            attributes[i] = program.getAttribute(name)
            glEnableVertexAttribArray(attributes[i])
            glVertexAttribPointer(attributes[i], 2, GL_FLOAT, false, 0, buffers[i])
        }
    }

    fun disable() = attributes.forEach { glDisableVertexAttribArray(it) }

    companion object {
        fun normalizeToVertexCords(cords: FloatArray, width: Float, height: Float) {
            for (i in cords.indices step 2) {
                // Maps 0..width onto -1..1; e.g. x 200 with width 800 gives -0.5.
                cords[i] = 2f * cords[i] / width - 1f
                cords[i + 1] = 2f * cords[i + 1] / height - 1f
            }
        }
    }
}
