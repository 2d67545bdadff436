/*
 * Stand-in for the GPU: replaces android-all's EGLContextImpl on the test classpath, whose real
 * constructor makes a native GLImpl that Robolectric cannot load. A context here is only a handle.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Null here; Android's class gives its GLImpl.
        return null;
    }
}
