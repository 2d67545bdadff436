/*
 * Stand-in for the GPU: replaces android-all's EGLImpl (native, not loadable under Robolectric)
 * on the test classpath, ahead of android-all. It offers one display, one RGBA8888 / depth-16 /
 * ES 2 config, contexts, and window surfaces for a SurfaceHolder; it draws nothing.
 */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLConfig CONFIG = new EGLConfigImpl(1);
    private static final HashMap<Integer, Integer> ATTRIBS = new HashMap<Integer, Integer>();
    static {
        ATTRIBS.put(EGL_RED_SIZE, 8);
        ATTRIBS.put(EGL_GREEN_SIZE, 8);
        ATTRIBS.put(EGL_BLUE_SIZE, 8);
        ATTRIBS.put(EGL_ALPHA_SIZE, 8);
        ATTRIBS.put(EGL_DEPTH_SIZE, 16);
        ATTRIBS.put(EGL_STENCIL_SIZE, 0);
        ATTRIBS.put(EGL_SAMPLE_BUFFERS, 0);
        ATTRIBS.put(0x3040 /* EGL_RENDERABLE_TYPE */, 4 /* EGL_OPENGL_ES2_BIT */);
    }
    private final AtomicLong handles = new AtomicLong(1);
    private final ThreadLocal<EGLSurface> current = new ThreadLocal<EGLSurface>();
    private final ThreadLocal<EGLContext> currentContext = new ThreadLocal<EGLContext>();
    /**
     * One error value is shared by all threads and set only by failing calls, whereas EGL keeps
     * the last error per thread and each call resets it.
     */
    private volatile int error = EGL_SUCCESS;

    /**
     * The spec list is ignored: every request gets the one config, where Android's EGL returns
     * only configs that match the requested attributes.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] num) {
        num[0] = 1;
        if (configs != null && size > 0) configs[0] = CONFIG;
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer have = ATTRIBS.get(attribute);
        if (have == null) {
            error = EGL_BAD_ATTRIBUTE;
            return false;
        }
        value[0] = have;
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return new EGLContextImpl(handles.incrementAndGet());
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        // The SurfaceHolder comes from Robolectric's sandbox, a class loader apart from this one,
        // so any window object is taken.
        if (window == null) {
            error = EGL_BAD_NATIVE_WINDOW;
            return null;
        }
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        current.set(draw);
        currentContext.set(context);
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return surface != null && surface != EGL_NO_SURFACE;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public int eglGetError() {
        int e = error;
        error = EGL_SUCCESS;
        return e;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay display, int[] version) {
        version[0] = 1;
        version[1] = 4;
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public EGLContext eglGetCurrentContext() {
        EGLContext c = currentContext.get();
        return c == null ? EGL_NO_CONTEXT : c;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        EGLSurface s = current.get();
        return s == null ? EGL_NO_SURFACE : s;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return DISPLAY;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num) {
        return eglChooseConfig(display, null, configs, size, num);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    /**
     * Always fails here, where Android's EGL fills in the queried context attribute.
     */
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return "stand-in EGL";
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
