package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * JNI helper class for calling the native library.
 * Falls back to doing nothing if the library can not be loaded.
 */
class JNI {

    /**
     * Used when the native library fails to load. Every call does nothing, persistGif returns
     * false, readFrame returns null and getSize returns {0, 0}.
     */
    private static class NoOpNativeBridge extends NativeBridge {
        @Override
        void initializeGif(int w, int h, String filePath, int colorTable) {
        }

        @Override
        void analyzeGifFrame(byte[] frame) {
        }

        @Override
        void addGifFrame(byte[] frame, int delay) {
        }

        @Override
        boolean persistGif() {
            return false;
        }

        @Override
        void saveFrame(byte[] frame, String framesDir, int frameNumber) {
        }

        @Override
        void saveFrameFlip(byte[] frame, String framesDir, int frameNumber, boolean flipY) {
        }

        @Override
        void signalCaptureSemaphore() {
        }

        /**
         * The target method is looked up by this name string, so it must keep its name through
         * shrinking.
         */
        @Override
        void setRenderThreadInitMethod(Object target, String callbackName) {
        }

        @Override
        void initBackgroundCaptureThread() {
        }

        @Override
        void resetCaptureBuffers() {
        }

        @Override
        void initializeScreenCapture(int w, int h) {
        }

        @Override
        @Nullable byte[] readFrame(byte[] buf) {
            return null;
        }

        @Override
        int[] getSize() {
            return new int[2];
        }

        @Override
        void initCapture(int width, int height, String renderer) {
        }

        @Override
        void initRenderThread() {
        }

        @Override
        void notifyRenderComplete() {
        }

        @Override
        void setDebugLogger() {
        }

        @Override
        void setDebug(boolean on) {
        }
    }

    /**
     * Forwards each call to its native method. Any new native method needs a wrapper here and an
     * override in NoOpNativeBridge. Otherwise, calling it without the library throws
     * UnsatisfiedLinkError.
     */
    private static class NativeBridge {
        void initializeGif(int w, int h, String filePath, int colorTable) {
            native_initializeGif(w, h, filePath, colorTable);
        }

        void analyzeGifFrame(byte[] frame) {
            native_analyzeGifFrame(frame);
        }

        void addGifFrame(byte[] frame, int delay) {
            native_addGifFrame(frame, delay);
        }

        boolean persistGif() {
            return native_persistGif();
        }

        void saveFrame(byte[] frame, String framesDir, int frameNumber) {
            native_saveFrame(frame, framesDir, frameNumber);
        }

        void saveFrameFlip(byte[] frame, String framesDir, int frameNumber, boolean flipY) {
            native_saveFrameFlip(frame, framesDir, frameNumber, flipY);
        }

        void signalCaptureSemaphore() {
            native_signalCaptureSemaphore();
        }

        void setRenderThreadInitMethod(Object target, String callbackName) {
            native_setRenderThreadInitMethod(target, callbackName);
        }

        void initBackgroundCaptureThread() {
            native_initBackgroundCaptureThread();
        }

        void resetCaptureBuffers() {
            native_resetCaptureBuffers();
        }

        void initializeScreenCapture(int w, int h) {
            native_initializeScreenCapture(w, h);
        }

        @Nullable
        byte[] readFrame(byte[] buf) {
            return native_readFrame(buf);
        }

        int[] getSize() {
            return native_getSize();
        }

        void initCapture(int width, int height, String renderer) {
            native_initCapture(width, height, renderer);
        }

        void initRenderThread() {
            native_initRenderThread();
        }

        void notifyRenderComplete() {
            native_notifyRenderComplete();
        }

        void setDebugLogger() {
            native_setDebugLogger();
        }

        void setDebug(boolean on) {
            native_setDebug(on);
        }
    }

    private static volatile boolean initialized = false;
    /**
     * Fixed in the static initializer and never reassigned afterwards.
     */
    private static NativeBridge bridge;

    static {
        // Runs once, on first use of JNI. A failed loadLibrary throws UnsatisfiedLinkError, which
        // is an Error, so Error is caught too, and the no-op bridge takes over.
        try {
            System.loadLibrary("garlador");
            bridge = new NativeBridge();
        } catch (Exception | Error e) {
            bridge = new NoOpNativeBridge();
            Logger.reportException(e);
        }
    }

    /**
     * Initializes a new GIF with given recording specs
     * @param width of GIF to create
     * @param height of GIF to create
     * @param filePath to use for the GIF
     * @param colorTable GifColorTable.libValue of the palette to use
     */
    static void initializeGif(int width, int height, String filePath, int colorTable) {
        bridge.initializeGif(width, height, filePath, colorTable);
    }

    /**
     * Analyzes a frame before it is added with {@link #addGifFrame(byte[], int)}
     * @param frame Frame image buffer
     */
    static void analyzeGifFrame(byte[] frame) {
        bridge.analyzeGifFrame(frame);
    }

    /**
     * Adds a new frame to the GIF being recorded. Should be used in conjunction with {@link #analyzeGifFrame(byte[])}
     * @param frame Frame image buffer
     * @param delay Frame delay
     */
    static void addGifFrame(byte[] frame, int delay) {
        bridge.addGifFrame(frame, delay);
    }

    /**
     * Persist the GIF to the file previously specified in {@link #initializeGif(int, int, String, int)} and return true if successful
     */
    static boolean persistGif() {
        // Always false when the native library did not load.
        return bridge.persistGif();
    }

    /**
     * Saves a preview frame from an image buffer
     * @param frame Frame image buffer
     * @param framesDir The frames folder the frame is written to
     * @param frameNumber The frame number, which names the frame's file
     */
    static void saveFrame(byte[] frame, String framesDir, int frameNumber) {
        bridge.saveFrame(frame, framesDir, frameNumber);
    }

    /**
     * Saves a preview frame from an image buffer, with optional flip
     * @param frame Frame image buffer
     * @param framesDir The frames folder the frame is written to
     * @param frameNumber The frame number, which names the frame's file
     * @param flipY whether to flip the frame along the Y-axis
     */
    static void saveFrameFlip(byte[] frame, String framesDir, int frameNumber, boolean flipY) {
        // Same as saveFrame, but the native side can flip the frame along the Y-axis first.
        bridge.saveFrameFlip(frame, framesDir, frameNumber, flipY);
    }

    /**
     * Sets the method the native library calls on the render thread.
     *
     * @param target Instance to call the callback on
     * @param callbackName Name of the callback method on the target
     */
    static void setRenderThreadInitMethod(Object target, String callbackName) {
        // The callback is found by name, so the target method must keep that name through
        // shrinking.
        bridge.setRenderThreadInitMethod(target, callbackName);
    }

    static void initBackgroundCaptureThread() {
        bridge.initBackgroundCaptureThread();
    }

    static void resetCaptureBuffers() {
        bridge.resetCaptureBuffers();
    }

    static void initializeScreenCapture(int width, int height) {
        bridge.initializeScreenCapture(width, height);
    }

    /**
     * May return null, and always does without the native library, so callers must handle null.
     */
    @Nullable
    static byte[] readFrame(byte[] buf) {
        return bridge.readFrame(buf);
    }

    static void signalCaptureSemaphore() {
        bridge.signalCaptureSemaphore();
    }

    /**
     * Returns two ints. Without the native library it returns {0, 0}.
     */
    static int[] getSize() { return bridge.getSize(); }

    static void initCapture(int width, int height, String filePath) { bridge.initCapture(width, height, filePath); }

    static void initRenderThread() { bridge.initRenderThread(); }

    static void notifyRenderComplete() {
        bridge.notifyRenderComplete();
    }

    static void setDebugLogger() {
        bridge.setDebugLogger();
    }

    static void setDebug(boolean on) {
        bridge.setDebug(on);
    }

    /**
     * Forwards messages to Logger.debug. Kept so its name survives shrinking and it can still be
     * looked up by that name.
     */
    @Keep
    static void log(String message) {
        Logger.debug(message);
    }

    /**
     * JNI links these by class and method name, so renaming them or moving this class breaks the
     * link. The failure shows up as UnsatisfiedLinkError at the first call.
     */
    private static native void native_initializeGif(int width, int height, String filePath, int colorTable);

    private static native void native_analyzeGifFrame(byte[] frame);

    private static native void native_addGifFrame(byte[] frame, int delay);

    private static native boolean native_persistGif();

    private static native void native_saveFrame(byte[] frame, String framesDir, int frameNumber);

    private static native void native_saveFrameFlip(byte[] frame, String framesDir, int frameNumber, boolean flipY);

    private static native void native_setDebugLogger();

    private static native void native_setDebug(boolean on);

    private static native void native_setRenderThreadInitMethod(Object target, String callbackName);

    private static native void native_initBackgroundCaptureThread();

    private static native void native_resetCaptureBuffers();

    private static native void native_initializeScreenCapture(int width, int height);

    @Nullable
    private static native byte[] native_readFrame(byte[] buf);

    private static native void native_signalCaptureSemaphore();

    private static native int[] native_getSize();

    private static native void native_initCapture(int width, int height, String renderer);

    private static native void native_initRenderThread();

    private static native void native_notifyRenderComplete();

}
