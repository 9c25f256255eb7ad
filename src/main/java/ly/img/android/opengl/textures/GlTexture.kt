/*
 * Generates one GL texture name at construction; bind makes it the current GL_TEXTURE_2D, and
 * subclasses fill it after binding.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20.*

open class GlTexture {
    val textureHandle = IntArray(1).also { glGenTextures(1, it, 0) }[0]

    fun setBehave(filter: Int, wrap: Int) {
        bind()
        // One filter serves both minification and magnification, and one wrap mode serves both
        // axes.
        for ((name, value) in listOf(GL_TEXTURE_MIN_FILTER to filter, GL_TEXTURE_MAG_FILTER to filter,
                GL_TEXTURE_WRAP_S to wrap, GL_TEXTURE_WRAP_T to wrap)) {
            glTexParameteri(GL_TEXTURE_2D, name, value)
        }
    }

    fun bind() = glBindTexture(GL_TEXTURE_2D, textureHandle)
}
