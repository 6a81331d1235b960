package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Abstract class from which all encoders inherit.
 */
abstract class MediaEncoder {

    /**
     * Filled once by the first getEncoders call and returned as-is afterwards, so later calls
     * never re-probe the device, whatever context they pass.
     */
    private static volatile List<MediaEncoder> encoders;
    private static final Matrix identityMatrix = new Matrix();

    private Handler handler;

    /**
     * Get a list of the MediaEncoders supported on this device.
     *
     * @return a list of supported {@link MediaEncoder}s.
     */
    public static synchronized List<MediaEncoder> getEncoders() {
        return getEncoders(null);
    }

    /**
     * Get a list of the MediaEncoders supported on this device.
     *
     * @return a list of supported {@link MediaEncoder}s.
     */
    public static synchronized List<MediaEncoder> getEncoders(@Nullable Context context) {
        // The cached list wins even when a context is passed now, so a first call without a
        // context fixes the probe size at 800x640 for the life of the process.
        if (encoders != null) {
            return encoders;
        }

        List<MediaEncoder> enc = new ArrayList<>();

        int width;
        int height;
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = 800;
                height = 640;
            }
        } else {
            Logger.reportException(new IllegalStateException("Context shouldn't be null for the first call to MediaEncoder.getEncoders()"));
            width = 800;
            height = 640;
        }

        Mp4Encoder mp4Encoder = new Mp4Encoder();
        // Builds a format at the screen size only to check that MP4 encoding works here.
        MediaFormat mf = mp4Encoder.createMediaFormat(width, height, 10, false);

        // video encoding might not be supported on all platforms so we need to check if it is
        if (mf != null && mp4Encoder.createCodec(mf) != null) {
            // Each encoder gets its own background handler, so MP4 and GIF encoding can run at the
            // same time.
            mp4Encoder.setHandler(GarladorUtils.createBackgroundHandler("MP4Encoder"));
            enc.add(mp4Encoder);
        } else {
            Logger.reportException(new RuntimeException("This device doesn't support video encoding"));
        }

        GifEncoder gifEncoder = new GifEncoder();
        gifEncoder.setHandler(GarladorUtils.createBackgroundHandler("GIFEncoder"));
        enc.add(gifEncoder);
        encoders = enc;
        return encoders;
    }

    void encode(
            @NonNull final Context context,
            @NonNull final CaptureConfig captureConfig,
            @NonNull final ShareConfig shareConfig,
            @NonNull final Share share,
            @NonNull final ApiClient apiClient,
            @Nullable final CyclicBarrier barrier
    ) {
        // Taken when encode is called rather than when the job runs, so the trace also covers time
        // spent waiting in the handler queue.
        final long startTime = System.nanoTime();

        final Runnable encodingTask = new Runnable() {
            @Override
            public void run() {
                Logger.instrument("encode");
                Logger.startTiming(startTime);

                File tempFile = null;

                // The same output path is used for the stale-file delete, for the move and for the
                // upload.
                final File outputFile = getFormat().getOutputFile(context, captureConfig.getIdentifier());

                try {
                    // Removes any earlier output first, so a failed encode cannot leave an old
                    // file to be shared.
                    if (!GarladorUtils.deleteFile(outputFile)) {
                        Logger.warn(
                                "Unable to delete existing media file at %s. This may result in a stale version of the media being shared",
                                outputFile.getAbsolutePath()
                        );
                    }

                    List<File> frameFiles = captureConfig.getFrameFiles();

                    ReferralCode referralCode = share.getReferralCode();
                    if (referralCode != null) {
                        Logger.annotate("referralCode", referralCode.toString());
                    }
                    Logger.annotateInt("frames", frameFiles.size());
                    Logger.annotateInt("height", captureConfig.getHeight());
                    Logger.annotateInt("width", captureConfig.getWidth());
                    Logger.annotateInt("targetFrameRate", captureConfig.getFrameRate());
                    Logger.annotate("format", getFormat().name().toLowerCase());

                    // A RuntimeException here leaves tempFile null, which sends this run to the
                    // fallback image.
                    tempFile = encodeFrames(context, captureConfig, frameFiles);
                } catch (RuntimeException e) {
                    Logger.reportException(e);
                } finally {
                    Logger.stopInstrumentation();
                }

                // if encoder was unable to process the frames then fallback to an image. Its better
                // to give the user something than error
                if (tempFile == null) {
                    fallbackToImage(context, shareConfig);
                    // Still joins the barrier after falling back, so the other encoders are not
                    // kept waiting for a party that never arrives.
                    awaitBarrier(barrier);
                } else {
                    moveTempFile(context, tempFile, captureConfig.getIdentifier());

                    // The MP4 encoder goes on right away, the others wait for it at the barrier.
                    // A timeout is ignored and the encoder continues.
                    if (MediaEncoder.this instanceof Mp4Encoder || awaitBarrier(barrier)) {
                        if (isReady(context, captureConfig.getIdentifier())) {
                            apiClient.uploadGif(context, getFormat(), outputFile, share);
                        }

                        // The MP4 encoder reaches the barrier only after its own upload, so the
                        // others report after it.
                        if (MediaEncoder.this instanceof Mp4Encoder) {
                            // release the encoders waiting for the MP4 encoder to finish
                            awaitBarrier(barrier);
                        }
                    }
                }
            }
        };


        // With no handler, as when setHandler was never called, encoding blocks the caller's
        // thread.
        if (handler == null) {
            Logger.debug("No handler to post to, running encoding synchronously");
            encodingTask.run();
        } else {
            handler.post(encodingTask);
        }

    }

    /**
     * Returns true when there is no barrier, on success and on timeout. A timeout also breaks the
     * barrier for every other party waiting on it.
     */
    private boolean awaitBarrier(CyclicBarrier barrier) {
        boolean success = true;
        if (barrier != null) {
            try {
                barrier.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                success = false;
                Logger.debug("Interrupted while waiting for other encoders to finish");
                // Restores the interrupt flag so code further up the thread can still see it.
                Thread.currentThread().interrupt();
            } catch (BrokenBarrierException e) {
                success = false;
                Logger.debug("Barrier was broken while waiting for other encoders to finish");
            } catch (TimeoutException e) {
                Logger.debug("Timed out while waiting for other encoders to finish");
            }
        }
        return success;
    }

    /**
     * A drawable resource takes priority over a URL. With neither, or if the copy fails, nothing
     * is written and the share has no media.
     */
    void fallbackToImage(Context context,
                                  ShareConfig shareConfig) {
        Logger.debug("Failed to add frames or failed to persist. Attempting to use fallback image.");
        File tempFile = null;

        // Attempt to first get the fallback image, if it fails then we simply fail to share
        boolean hasFallbackImage =
                shareConfig.getFallbackImage() != 0
                        || shareConfig.getFallbackImageUrl() != null;

        if (hasFallbackImage) {
            if (shareConfig.getFallbackImage() != 0) {
                tempFile = GarladorUtils.copyDrawableToFile(context, shareConfig.getFallbackImage());
            } else {
                tempFile = GarladorUtils.copyAssetToFile(context, shareConfig.getFallbackImageUrl());
            }
        }

        if (tempFile != null) {
             // The fallback goes next to the recording's output file under the fixed name
             // "fallback", not at the output path itself.
             renameTempFile(tempFile,
                new File(getFormat().getOutputFile(context, shareConfig.getRecordingId()).getParentFile(),
                    "fallback"));
        }
    }

    private void moveTempFile(Context context, File tempFile, String recordingId) {
        renameTempFile(tempFile, getFormat().getOutputFile(context, recordingId));
    }

    /**
     * If the rename fails, the temp file is deleted instead, so a failed move leaves no output and
     * no temp file.
     */
    private void renameTempFile(File tempFile, File targetOutputFile) {
        if (!tempFile.renameTo(targetOutputFile)) {
            Logger.debugFormatted("Failed to rename temp media: %s", tempFile.getAbsolutePath());
            if (!tempFile.delete()) {
                Logger.debugFormatted("Unable to delete temp media at %s", tempFile.getAbsolutePath());
            }
        }
    }

    /**
     * Reads the configured overlay image and draws it onto a copy of the frame.
     *
     * @param context the context
     * @param captureConfig the capture settings
     * @param frame the bitmap to add the overlay to
     * @return a new bitmap with the overlay added or the original bitmap if reading the overlay
     * failed
     */
    public static Bitmap withLastFrameOverlay(
            @NonNull Context context,
            @NonNull CaptureConfig captureConfig,
            @NonNull Bitmap frame
    ) {
        long startTime = System.nanoTime();

        // Draws on a mutable ARGB_8888 copy, so the caller's frame stays untouched and can be
        // returned as-is on failure.
        Bitmap overlayFrame = frame.copy(Bitmap.Config.ARGB_8888, true);

        int resId = captureConfig.getLastFrameOverlayImage();
        String assetPath = captureConfig.getLastFrameOverlayUrl();

        InputStream is = null;
        try {
            // A resource id takes priority over an asset path.
            if (resId != 0) {
                Logger.annotate("lastFrameOverlay", "bitmap");
                final String imgUri = GarladorUtils.drawableUri(resId, context);
                Uri uri = Uri.parse(imgUri);
                ContentResolver cr = context.getContentResolver();
                is = cr.openInputStream(uri);
            } else if (assetPath != null) {
                Logger.annotate("lastFrameOverlay", "path");
                is = context.getAssets().open(assetPath);
            }
            drawLastFrameOverlay(overlayFrame, is);
        } catch (IOException e) {
            Logger.warn(
                    "Failed to get lastFrameOverlay image, got %s (traceback: %s)",
                    e.getMessage(),
                    Logger.stackTraceToString(e)
            );
            Logger.annotate("lastFrameOverlay", "error");
            Logger.annotate("lastFrameOverlayError", e.getMessage());

            // Something went wrong with adding the overlay. Just ignore it and send the base frame.
            return frame;
        } catch (RuntimeException e) {
            Logger.annotate("lastFrameOverlay", "error");
            Logger.annotate("lastFrameOverlayError", e.getMessage());
            Logger.reportException(e);

            return frame;
        } finally {
            GarladorUtils.closeQuietly(is);
        }

        Logger.logTiming("getLastFrameWithOverlay", startTime);
        return overlayFrame;
    }

    private static void drawLastFrameOverlay(Bitmap frame, InputStream is) {
        long startTime = System.nanoTime();

        Bitmap overlay = BitmapFactory.decodeStream(is, null, null);

        if (overlay == null) {
            Logger.debug("Last frame overlay could not be decoded, skipping");
            Logger.annotate("lastFrameOverlay", "error");
            Logger.annotate("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");
        } else {
            Logger.annotateInt("lastFrameOverlayHeight", overlay.getHeight());
            Logger.annotateInt("lastFrameOverlayWidth", overlay.getWidth());

            // Stretched to exactly the frame size without filtering, so the overlay's aspect ratio
            // is not kept.
            overlay = Bitmap.createScaledBitmap(
                    overlay,
                    frame.getWidth(),
                    frame.getHeight(),
                    false
            );

            Canvas canvas = new Canvas(frame);
            // The identity matrix draws the scaled overlay at the origin, covering the whole
            // frame.
            canvas.drawBitmap(overlay, identityMatrix, null);
            Logger.logTiming("addLastFrameOverlay", startTime);
        }
    }

    /**
     * Decoding with these options writes into one preallocated bitmap. Decoded images must fit
     * width x height in ARGB_8888 for it to be reused.
     */
    BitmapFactory.Options createReusableOptions(int width, int height) {
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = resultBitmap;
        return options;
    }

    abstract ShareFormat getFormat();

    // Encodes the frames into a temporary file, or returns null if encoding failed.
    abstract File encodeFrames(
            @NonNull Context context,
            @NonNull CaptureConfig captureConfig,
            @NonNull List<File> bitmapFiles
    );

    abstract boolean isReady(@NonNull Context context, @NonNull String recordingId);

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
