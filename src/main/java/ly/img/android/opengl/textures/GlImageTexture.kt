/*
 * A texture filled from a bitmap; setBitmap binds the texture first so the upload goes into this
 * one.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLUtils

class GlImageTexture : GlTexture() {
    fun setBitmap(bitmap: Bitmap) {
        bind()
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
    }
}
