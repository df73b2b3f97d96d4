/*
 * Sets up an EGL display, an OpenGL ES 2 context and a window surface backed by a SurfaceTexture,
 * then makes them current, all inside the constructor. Config attribute sets are tried from most
 * to least capable until one matches. A failure at any step up to surface creation throws a
 * RuntimeException, most of them carrying the EGL error string, and a failed surface also releases
 * the context and display first. The final fields expose the objects created.
 */
package app.astro;

import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;

import app.strings.StringConcat;
import app.util.AppUtilsKt;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import static android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION;
import static android.opengl.EGL14.EGL_OPENGL_ES2_BIT;
import static javax.microedition.khronos.egl.EGL10.EGL_ALPHA_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_BAD_NATIVE_WINDOW;
import static javax.microedition.khronos.egl.EGL10.EGL_BLUE_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_DEFAULT_DISPLAY;
import static javax.microedition.khronos.egl.EGL10.EGL_DEPTH_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_GREEN_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_NONE;
import static javax.microedition.khronos.egl.EGL10.EGL_NO_CONTEXT;
import static javax.microedition.khronos.egl.EGL10.EGL_NO_DISPLAY;
import static javax.microedition.khronos.egl.EGL10.EGL_NO_SURFACE;
import static javax.microedition.khronos.egl.EGL10.EGL_RED_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_RENDERABLE_TYPE;
import static javax.microedition.khronos.egl.EGL10.EGL_SAMPLES;
import static javax.microedition.khronos.egl.EGL10.EGL_STENCIL_SIZE;

/**
 * Holds the EGL objects for one rendering surface; every field is final and set only by the
 * constructor.
 */
public class EglWindow {
    /**
     * Tried in order: RGBA8888 with 4x multisampling, RGBA8888, RGB888, then RGB565. All are
     * OpenGL ES 2 with a 16-bit depth buffer and no stencil buffer.
     */
    public static final int[][] configAttributes = {
        {
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
            EGL_ALPHA_SIZE, 8,
            EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0,
            EGL_SAMPLES, 4, EGL_NONE
        },
        {
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
            EGL_ALPHA_SIZE, 8,
            EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_NONE
        },
        {
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
            EGL_ALPHA_SIZE, 0,
            EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_NONE
        },
        {
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5,
            EGL_ALPHA_SIZE, 0,
            EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_NONE
        }
    };

    public final EGL10 egl;
    public final EGLDisplay display;
    public final EGLSurface surface;
    public final EGLContext context;
    public final SurfaceTexture texture;

    /**
     * eglMakeCurrent binds the context to the calling thread, so this must run on the thread that
     * will issue the GL calls.
     */
    public EglWindow(SurfaceTexture texture) {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL_DEFAULT_DISPLAY);

        if (display == EGL_NO_DISPLAY) {
            throw new RuntimeException(errorMessage("eglGetDisplay failed"));
        }

        // eglInitialize fills this with the major and minor EGL version.
        int[] version = new int[2];
        if (!egl.eglInitialize(display, version)) {
            throw new RuntimeException(errorMessage("eglInitialize failed"));
        }

        // Use the first attribute set, in order of preference, that yields a config
        int[] numConfigs = new int[1];
        // Only one config is requested per attempt. numConfigs[0] keeps the count from the last
        // call made, which is the matching one because the loop breaks on success, so after the
        // loop it is non-zero only if some attribute set matched.
        EGLConfig[] configs = new EGLConfig[1];
        for (int[] attributes : configAttributes) {
            if (egl.eglChooseConfig(display, attributes, configs, 1, numConfigs) && numConfigs[0] > 0) {
                break;
            }
        }
        EGLConfig eglConfig = numConfigs[0] > 0 ? configs[0] : null;
        if (eglConfig == null) {
            throw new RuntimeException("No supported eglConfig found");
        }

        // Asks for an ES 2 client version to match the EGL_OPENGL_ES2_BIT requested in every
        // config; no share context is passed.
        int[] contextAttribs = {
            EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL_NONE
        };
        context = egl.eglCreateContext(
            display, eglConfig, EGL_NO_CONTEXT, contextAttribs);
        AppUtilsKt.checkEglError(egl);

        surface = egl.eglCreateWindowSurface(
            display, eglConfig, texture, null);
        AppUtilsKt.checkEglError(egl);

        // The context and display are released before throwing, because the constructor will not
        // complete and nothing else could reach them.
        if (surface == null || surface == EGL_NO_SURFACE) {
            int error = egl.eglGetError();
            if (error == EGL_BAD_NATIVE_WINDOW) {
                AppLog.error("eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
            }
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
            throw new RuntimeException(errorMessage("eglCreateWindowSurface failed"));
        }

        // Binds the new surface for both drawing and reading, so GL calls on this thread now
        // target the SurfaceTexture.
        egl.eglMakeCurrent(display, surface, surface, context);
        AppUtilsKt.checkEglError(egl);

        this.texture = texture;
    }

    /**
     * eglGetError returns the code from the last EGL call on this thread and resets it to
     * EGL_SUCCESS, so the text describes whatever call ran just before this one.
     */
    public final String errorMessage(String message) {
        return StringConcat.concat(message, " ", GLUtils.getEGLErrorString(egl.eglGetError()));
    }
}
