/*
 * Captures frames drawn by OpenGL on a native render thread. The constructor starts a background
 * handler and registers initializeRenderThread with JNI, to be run from the render thread. That
 * method reads the render thread's EGL context, then posts the setup of a shared reader context
 * onto the handler thread, where later posted work also runs. prepare sizes a reusable Frame from
 * the native size, and capture fills it with bytes read through JNI, returning null when no bytes
 * arrive.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;

final class OpenGLScreenCapture extends ScreenCapture {
        private final Handler captureHandler;
        /**
         * Reusable frame created by prepare and filled by capture; the local variable of the same
         * name in capture shadows it.
         */
        private Frame frame;

        public OpenGLScreenCapture() {
            this.captureHandler = GarladorUtils.createBackgroundHandler("OpenGLScreenCapture");

            // The method is passed by its name string, so renaming initializeRenderThread means
            // changing this string too; @Keep stops code shrinking from removing or renaming it.
            JNI.setRenderThreadInitMethod(this, "initializeRenderThread");
        }

        @Keep
        public void initializeRenderThread() {
            Logger.debug("Initializing screen capture from render thread");

            // eglGetCurrentContext and eglGetCurrentDisplay are per thread, so both must be read
            // here on the calling thread before posting; on the handler thread no context is
            // current yet.
            final EGLContext originalContext = EGL14.eglGetCurrentContext();
            final EGLDisplay currentDisplay = EGL14.eglGetCurrentDisplay();

            int[] version = new int[1];
            // The reader context is later created with this same client version, which is written
            // into version[0].
            EGL14.eglQueryContext(currentDisplay, originalContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, version, 0);

            final int openGlVersion = version[0];

            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

                    int[] eglVersions = new int[2];
                    // The major version is written to eglVersions[0] and the minor to
                    // eglVersions[1].
                    EGL14.eglInitialize(eglDisplay, eglVersions, 0, eglVersions, 1);

                    int[] configAttrs = {
                            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                            EGL14.EGL_LEVEL, 0,
                            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_NONE
                    };

                    EGLConfig[] configs = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    // Only the first matching config is kept; the pbuffer bit is required because
                    // the surface below is a pbuffer.
                    EGL14.eglChooseConfig(eglDisplay, configAttrs, 0, configs, 0, 1, numConfigs, 0);
                    EGLConfig eglConfig = configs[0];

                    // A 1x1 pbuffer is enough to make the reader context current without a window.
                    int[] surfaceAttrs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };

                    EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttrs, 0);

                    int[] contextAttrs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, openGlVersion, EGL14.EGL_NONE };

                    // Passing originalContext as the share context lets this context use the
                    // render context's shared GL objects, such as textures.
                    EGLContext readerContext = EGL14.eglCreateContext(eglDisplay, eglConfig, originalContext, contextAttrs, 0);

                    // From here on, work posted to captureHandler runs with the reader context
                    // current, which is why native capture setup is called right after.
                    EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, readerContext);

                    JNI.initBackgroundCaptureThread();
                }
            });
        }

        @Override
        void post(Runnable runnable) {
            captureHandler.post(runnable);
        }

        @Override
        void stop() {
            // Drops every pending runnable and message on the handler; a runnable that is already
            // running is not interrupted.
            captureHandler.removeCallbacksAndMessages(null);
        }

        @Override
        @Nullable
        public Frame capture(View view, @Nullable Rect frameLimit) {
            Frame frame = null;

            // Both timing logs measure from this one start, so unityCapture includes the
            // unityReadFrame time.
            long timeStamp = System.nanoTime();

            super.capture(view, frameLimit);

            // Depends on prepare having set this.frame; the native read gets the frame's data and
            // yields the pixel bytes, which may be null or empty on failure.
            byte[] pixelBuffer = JNI.readFrame(this.frame.getData());

            if (pixelBuffer == null) {
                Logger.debug("Failed to get bytes from native frame capture");
            } else if (pixelBuffer.length == 0) {
                Logger.debug("Got zero bytes from native frame capture");
            } else {
                Logger.logTiming("unityReadFrame", timeStamp);

                this.frame.setPixels(pixelBuffer);
                Logger.logTiming("unityCapture", timeStamp);
                // The same Frame instance is returned on every successful capture until prepare
                // replaces it.
                frame = this.frame;
            }
            return frame;
        }

        @Override
        protected void prepare(View view) {
            int[] size = JNI.getSize();

            // The first two entries of the native size feed both the new Frame and setSize, so the
            // two stay in step.
            frame = new Frame(size[0], size[1]);
            setSize(size[0], size[1]);
        }
    }
