/*
 * Creates a fixed-size RGBA texture with its own framebuffer, so drawing can be redirected into it
 * and read back as a bitmap. startRecord saves the current viewport and binds the framebuffer.
 * stopRecord must follow it to go back to the default framebuffer and restore that viewport.
 * copyToRaw reads the whole texture into a new or supplied bitmap.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20.*
import java.nio.ByteBuffer

class GlFrameBufferTexture(val width: Int, val height: Int) : GlTexture() {
    private val frameBuffer = IntArray(1).also { glGenFramebuffers(1, it, 0) }[0]
    private val screenViewport = IntArray(4)

    init {
        bind()
        // Null data allocates storage without uploading any pixels.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureHandle, 0)
        // Unbinding leaves the default framebuffer active once construction is done.
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }

    fun startRecord(clear: Boolean) {
        // Saved so that stopRecord can put the previous viewport back.
        glGetIntegerv(GL_VIEWPORT, screenViewport, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer)
        glViewport(0, 0, width, height)
        if (clear) {
            // Clearing to transparent black leaves no colour wherever nothing is drawn later.
            glClearColor(0f, 0f, 0f, 0f)
            glClear(GL_COLOR_BUFFER_BIT)
        }
    }

    fun stopRecord() {
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3])
    }

    fun copyToRaw(bitmap: Bitmap?): Bitmap {
        // Four bytes per pixel; e.g. 400 x 200 needs 320000 bytes.
        val pixels = ByteBuffer.allocateDirect(width * height * 4)
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer)
        // glReadPixels returns the bottom row first, so row 0 of the bitmap is the texture's
        // bottom row.
        glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        // Pixels are copied in the bitmap's own layout, so a supplied bitmap needs width by height
        // pixels of four bytes each to match the buffer.
        return (bitmap ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).apply { copyPixelsFromBuffer(pixels) }
    }
}
