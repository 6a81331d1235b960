package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Base class for screen captures.
 * A ScreenCapture provides the captured frames as {@link Frame} objects.
 */
abstract class ScreenCapture {

    /**
     * Width and height stay 0 until setSize is called, normally once prepare succeeds.
     */
    private int width;
    private SizeListener listener;
    private int height;
    /**
     * Set to true only after prepare() returns without throwing, so a failed prepare is retried on
     * the next capture().
     */
    private boolean prepared = false;

    /**
     * Called before a frame is captured, until it has succeeded once. The implementation
     * may use this call to lazily instantiate expensive resources
     * needed for drawing to bitmaps.
     * When this function has been called successfully - i.e. without
     * {@link PrepareException}s, this ScreenCapture must set its size,
     * which can for instance be done by calling {@link #setSize(int, int)}.
     *
     * @param view a view that this will capture
     * @throws PrepareException if this ScreenCapture is unable to prepare; preparing is then
     *                          retried on the next call to {@link #capture(View, Rect)}.
     */
    protected abstract void prepare(View view) throws PrepareException;

    /**
     * Record a frame of the given view. The base implementation only prepares
     * this ScreenCapture if that hasn't succeeded yet.
     * @param view a view
     * @param visibleRect the visible part of the view
     * @return the frame
     */
    @CallSuper
    @Nullable
    public Frame capture(@Nullable View view, @Nullable Rect visibleRect) {
        // Stays false when prepare throws, so the next capture tries to prepare again.
        if (!prepared) {
            try {
                // A null view is passed on as it is; prepare has to cope with it.
                prepare(view);
                prepared = true;
            } catch (PrepareException e) {
                // Logged, not rethrown, so capture goes on and returns null as usual.
                Logger.debugFormatted("Failed to prepare view for capture: %s", e.getMessage());
            }
        }
        // The base class never yields a frame. Subclasses call super only to trigger preparation,
        // then build and return the frame themselves.
        return null;
    }

    /**
     * Run something on the thread responsible for driving the capture.
     * @param runnable the runnable to run
     */
    abstract void post(Runnable runnable);

    /**
     * Stop this ScreenCapture.
     */
    abstract void stop();

    /**
     * The listener, if any, is called on every call, even when the size has not changed.
     */
    void setSize(int width, int height) {
        // Both sizes are stored before the listener runs, so it can read them through the getters.
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }

    /**
     * Returns the width of the frame images
     *
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the frame images
     *
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * There is only one listener; a later call replaces it and null removes it.
     */
    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    /**
     * Called from setSize with the new width and height.
     */
    interface SizeListener {
        void onSizeChanged(int width, int height);
    }

}
