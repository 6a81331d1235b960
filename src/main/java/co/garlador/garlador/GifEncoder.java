package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes a recording's frames into a GIF through the native library.
 */
class GifEncoder extends MediaEncoder {

    /**
     * The colour table of GIFs encoded from now on; set by Garlador.setGifColorTable.
     */
    static volatile GifColorTable colorTable = GifColorTable.DYNAMIC;

    @Override
    @Nullable
    File encodeFrames(
            @NonNull Context context,
            @NonNull CaptureConfig captureConfig,
            @NonNull List<File> frames
    ) {
        int width = captureConfig.getWidth();
        int height = captureConfig.getHeight();
        // Delays are in milliseconds. The last frame is held for the configured delay, but never
        // shorter than the others.
        int frameDelay = 1000 / captureConfig.getAdjustedPlaybackFrameRate();
        // For example, a configured 40 ms with a frame delay of 66 ms holds the last frame for 66
        // ms.
        int lastFrameDelay = Math.max(frameDelay, captureConfig.getLastFrameDelay());

        File file = getFormat().getTempFile(context, captureConfig.getIdentifier());
        // A failed delete is only logged, and encoding goes on.
        if (!GarladorUtils.deleteFile(file)) {
            Logger.debug("Unable to delete previous GIF file.");
        }

        // One options object serves every decode in both passes.
        BitmapFactory.Options options = createReusableOptions(width, height);
        // colorTable is read once here, so a change made during encoding applies to the next GIF.
        JNI.initializeGif(width, height, file.getAbsolutePath(), colorTable.libValue);

        // Every frame is analyzed for the colour table before the first one is added.
        for (int i = 0; i < frames.size(); i++) {
            // Each frame is decoded again in each pass. The last one gets its overlay both times,
            // so the colours analyzed match the colours added.
            byte[] frame = readFrame(context, captureConfig, options, frames.get(i), i == frames.size() - 1);
            // A frame that cannot be decoded is skipped in both passes alike.
            if (frame != null) {
                JNI.analyzeGifFrame(frame);
            }
        }

        int encodedFrames = 0;
        for (int i = 0; i < frames.size(); i++) {
            boolean isLast = i == frames.size() - 1;
            byte[] frame = readFrame(context, captureConfig, options, frames.get(i), isLast);
            if (frame != null) {
                JNI.addGifFrame(frame, isLast ? lastFrameDelay : frameDelay);
                encodedFrames++;
            }
        }
        // This counts the frames that could not be decoded.
        Logger.annotateInt("failedFrames", frames.size() - encodedFrames);

        // With no frame added, persistGif is never called and null is returned.
        if (encodedFrames > 0 && JNI.persistGif()) {
            return file;
        }
        return null;
    }

    /**
     * Decodes a frame file to RGBA bytes at the recording's size, with the overlay on the last
     * frame; null when the file cannot be decoded.
     */
    @Nullable
    private byte[] readFrame(Context context, CaptureConfig captureConfig, BitmapFactory.Options options,
                             File frameFile, boolean isLast) {
        Bitmap bitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath(), options);
        if (bitmap == null) {
            Logger.debug("Unable to decode frame to bitmap, skipping");
            return null;
        }
        if (isLast && captureConfig.hasOverlay()) {
            bitmap = withLastFrameOverlay(context, captureConfig, bitmap);
        }
        // The native encoder reads width x height pixels from every frame.
        if (bitmap.getWidth() != captureConfig.getWidth() || bitmap.getHeight() != captureConfig.getHeight()) {
            // Passing true asks for filtered scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, captureConfig.getWidth(), captureConfig.getHeight(), true);
        }
        // The buffer is exactly the bitmap's size, so the returned array holds only its pixels.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    @Override
    boolean isReady(@NonNull Context context, @NonNull String recordingId) {
        // This checks the output file, not the temp file that encodeFrames writes.
        File file = getFormat().getOutputFile(context, recordingId);
        // An empty file counts as not ready.
        return file.exists() && file.length() > 0;
    }

    @Override
    ShareFormat getFormat() {
        return ShareFormat.GIF;
    }
}
