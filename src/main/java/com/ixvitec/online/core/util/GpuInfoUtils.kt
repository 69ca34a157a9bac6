/*
 * Reads the GPU renderer name by bringing up a throwaway offscreen OpenGL ES 2 context through
 * EGL. It initializes the default display, picks one config that supports ES2 and pbuffer
 * surfaces, creates a 1x1 pbuffer and a context, makes them current, reads GL_RENDERER and then
 * tears everything down. Each failing step releases what it already created and returns "Unknown",
 * while any thrown exception yields "Unknown (Error)".
 */
package com.ixvitec.online.core.util

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.util.Log

object GpuInfoUtils {
    private const val TAG = "GpuInfoUtils"

    fun getGlRenderer(): String {
        try {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (display == EGL14.EGL_NO_DISPLAY) return "Unknown"

            val version = IntArray(2)
            // The major version goes to index 0 and the minor to index 1; neither is read
            // afterwards.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) return "Unknown"

            val configAttributes = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            // Only one config is requested, so configs[0] is the sole candidate; a true return
            // with zero matches still counts as failure.
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
                EGL14.eglTerminate(display)
                return "Unknown"
            }

            val surfaceAttributes = intArrayOf(
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
            )
            // A 1x1 pbuffer is enough because glGetString only needs some current context, not a
            // visible window.
            val surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0)
            if (surface == EGL14.EGL_NO_SURFACE) {
                EGL14.eglTerminate(display)
                return "Unknown"
            }

            val contextAttributes = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
            if (context == EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroySurface(display, surface)
                EGL14.eglTerminate(display)
                return "Unknown"
            }

            var renderer = "Unknown"
            if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                // glGetString can return null when it fails, so the elvis keeps the result
                // non-null.
                renderer = GLES20.glGetString(GLES20.GL_RENDERER) ?: "Unknown"
                // Unbinding first means the surface and context are no longer current on this
                // thread when they are destroyed below.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            }

            // Clean up
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)

            Log.d(TAG, "GPU: $renderer")
            return renderer
        } catch (e: Exception) {
            Log.e(TAG, "Error getting GPU info", e)
            // This distinct text lets logs and callers tell an exception apart from an ordinary
            // "Unknown".
            return "Unknown (Error)"
        }
    }
}
