/*
 * Stand-in for the GPU's GLES 2.0 driver: Robolectric's GLES20 answers null strings and no limits.
 * This one names a plain stand-in vendor, renderer, version and extensions, and gives the usual
 * ES 2.0 minimum limits.
 */
package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGLES20Info extends ShadowGLES20 {
    /** The renderer's name, which GameLoop reads its renderer flags from. */
    public static String renderer = "Stand-in Renderer";

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR: return "Stand-in";
            case GLES20.GL_RENDERER: return renderer;
            case GLES20.GL_VERSION: return "OpenGL ES 2.0 stand-in";
            case GLES20.GL_EXTENSIONS: return "GL_OES_depth24 GL_OES_rgb8_rgba8";
            default: return null;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        switch (pname) {
            case GLES20.GL_MAX_VERTEX_ATTRIBS: params[offset] = 8; break;
            case GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS: params[offset] = 128; break;
            case GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS: params[offset] = 16; break;
            case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS: params[offset] = 8; break;
            // Unknown names write 0 here; a real driver leaves params untouched and raises
            // GL_INVALID_ENUM.
            default: params[offset] = 0;
        }
    }
}
