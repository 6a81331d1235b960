/*
 * Captures a view as a scaled-down ARGB_8888 bitmap and hands its pixels out as a Frame. The base
 * class runs prepare on capture calls until it succeeds once; prepare sizes the bitmap, sets a
 * scaling matrix on the canvas, wraps the frame's data array in a buffer and reports the size.
 * Each capture then draws the view onto that canvas, copies the pixels into the buffer and returns
 * the same Frame instance. Work is queued on a dedicated background handler through post.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class DefaultScreenCapture extends ScreenCapture {

    private final Handler handler = GarladorUtils.createBackgroundHandler("DefaultScreenCapture");

    @SuppressWarnings("WeakerAccess")
    Bitmap bitmap;

    @SuppressWarnings("WeakerAccess")
    Canvas canvas;

    private Frame frame;

    @SuppressWarnings("WeakerAccess")
    ByteBuffer buffer;

    public DefaultScreenCapture() {
    }

    @Override
    void post(Runnable runnable) {
        handler.post(runnable);
    }


    @Override
    void stop() {
        // A null token matches everything, so every pending runnable and message is dropped; the
        // handler's thread keeps running.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    protected void prepare(View view) throws PrepareException {

        Matrix scaleMatrix = new Matrix();

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // Throwing here leaves the capture unprepared, so the next capture retries. This covers
        // views that have not been laid out yet.
        if (viewWidth == 0 || viewHeight == 0) {
            throw new PrepareException("View had 0 size in one dimension");
        }

        double scale = CaptureConfig.computeScale(viewWidth, viewHeight);

        // The casts truncate: a 1080x1920 view at scale 0.5 gives 540x960.
        int destWidth = (int) (viewWidth * scale);
        int destHeight = (int) (scale * viewHeight);

        Logger.debugFormatted("Resizing frames from %dx%d to %dx%d", viewWidth, viewHeight, destWidth, destHeight);

        scaleMatrix.setRectToRect(
                new RectF(0, 0, viewWidth, viewHeight),
                new RectF(0, 0, destWidth, destHeight),
                Matrix.ScaleToFit.START
        );

        final float[] values = new float[9];
        scaleMatrix.getValues(values);

        // Create a scaledown representation in memory more fitting to the capture configuration
        int captureWidth = (int)(viewWidth * values[Matrix.MSCALE_X]);
        int captureHeight = (int)(viewHeight * values[Matrix.MSCALE_Y]);

        frame = new Frame(captureWidth, captureHeight);

        bitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // Pixels copied into buffer land in the array returned by frame.getData(), and that same
        // array is later passed to setPixels.
        buffer = ByteBuffer.wrap(frame.getData());

        canvas.setMatrix(scaleMatrix);

        setSize(captureWidth, captureHeight);

        JNI.initializeScreenCapture(captureWidth, captureHeight);
    }

    @Override
    @Nullable
    public Frame capture(View view, @Nullable Rect visibleRect) {

        long startTime = System.nanoTime();
        // Always call super, to facilitate the prepare-method
        super.capture(view, visibleRect);

        try {
            // canvas is null until prepare succeeds. A draw that throws any RuntimeException skips
            // the frame and returns null; NPE and index errors are logged without a stack trace.
            view.draw(canvas);
        } catch (NullPointerException exception) {
            Logger.warn("Skipping frame due to NullPointerException");
            return null;
        } catch (IndexOutOfBoundsException exception) {
            Logger.warn("Skipping frame due to IndexOutOfBoundsException");
            return null;
        } catch (RuntimeException exception) {
            Logger.warn("Skipping frame due to RuntimeException: %s", Logger.stackTraceToString(exception));
            return null;
        }

        bitmap.copyPixelsToBuffer(buffer);

        ((Buffer) buffer).rewind();
        frame.setPixels(buffer.array());

        Logger.logTiming("defaultCapture", startTime);

        return frame;
    }
}
