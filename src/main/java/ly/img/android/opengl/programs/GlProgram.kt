/*
 * Compiles a vertex and a fragment shader and links them into a GL program at construction, so a
 * GL context must be current then. Attribute and uniform locations are looked up by name on each
 * call.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20.*

open class GlProgram(vertexShader: String, fragmentShader: String) {
    private val handle = glCreateProgram().also {
        glAttachShader(it, compile(GL_VERTEX_SHADER, vertexShader))
        glAttachShader(it, compile(GL_FRAGMENT_SHADER, fragmentShader))
        glLinkProgram(it)
    }

    fun use() {
        glUseProgram(handle)
        glEnable(GL_BLEND)
        // Every use also turns on blending for premultiplied-alpha colour, so anything drawn with
        // the program is laid over what is already there.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
    }

    fun getAttribute(name: String) = glGetAttribLocation(handle, name)

    fun getUniform(name: String) = glGetUniformLocation(handle, name)

    private fun compile(type: Int, source: String) = glCreateShader(type).also {
        glShaderSource(it, source)
        glCompileShader(it)
    }
}
