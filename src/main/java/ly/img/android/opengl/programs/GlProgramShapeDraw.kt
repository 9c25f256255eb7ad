/*
 * A program that draws a textured shape: positions pass straight through, and each fragment
 * samples u_image at the interpolated texture coordinate.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20.*
import ly.img.android.opengl.textures.GlTexture

class GlProgramShapeDraw : GlProgram(
        "attribute vec4 a_position; attribute vec2 a_texCoord; varying vec2 v_texCoord;" +
                "void main() { gl_Position = a_position; v_texCoord = a_texCoord; }",
        "precision mediump float; uniform sampler2D u_image; varying vec2 v_texCoord;" +
                "void main() { gl_FragColor = texture2D(u_image, v_texCoord); }") {

    fun setUniformImage(texture: GlTexture) {
        use()
        glActiveTexture(GL_TEXTURE0)
        texture.bind()
        // The sampler gets unit number 0, which matches the GL_TEXTURE0 unit activated before the
        // texture was bound.
        glUniform1i(getUniform("u_image"), 0)
    }
}
