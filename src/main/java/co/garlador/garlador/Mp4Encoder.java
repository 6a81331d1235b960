/*
 * Turns a list of saved frame image files into an H.264 MP4. Each file is decoded to a bitmap and
 * drawn onto the codec's input surface with a timestamp, and the codec's output is pulled and
 * written through a MediaMuxer. encodeWithSettings drives one run: it alternates encodeFrame,
 * which feeds one frame, and drainEncoder, which takes at most one output event, until the codec
 * reports end of stream. release then tears down the surface, the muxer and the codec. These
 * methods share the codec, muxer, surface, buffer info, track index and frame count through fields
 * that are reset at the start of each run.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Mp4Encoder extends MediaEncoder {

    /**
     * These are the profiles createMediaFormat may choose from. Of those the encoder reports, the
     * one with the largest constant value wins.
     */
    private static final Set<Integer> allowedProfiles = new HashSet<>(6, 1f);
    static {
        allowedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        allowedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        allowedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        allowedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        allowedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        allowedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    /**
     * True only while the current run has set a profile and level on the format. createMediaFormat
     * clears it when none was found, so encodeFrames retries only when a custom setting was really
     * applied.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean useCustomProfile;

    // Bitstream coded bit rate in bits/second
    private static final int BIT_RATE = 1000000;
    // How many frames between key frames
    // - note that they'll come at seconds % key frame interval == 0,
    // so setting key frame interval to 1 means keyframe every second
    private static final int KEY_FRAME_INTERVAL = 1;
    // Frames are fed to the encoder through an input surface
    private static final int COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    // AVC video codec for h264
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Config of the run in progress, read by encodeFrame and queueLastFrames for the overlay, the
     * last-frame delay and the frame rate.
     */
    private volatile CaptureConfig job;

    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaMuxer muxer;

    @SuppressWarnings("FieldCanBeLocal")
    private SurfaceRenderer inputSurface;

    /**
     * Muxer track created when the codec reports its output format; every sample is written to it.
     */
    private int trackIndex;
    /**
     * Counts the frames drawn successfully in this run. It also sets the next frame's timestamp,
     * so a skipped file leaves no gap in time.
     */
    private int encodedFrames;

    /**
     * Indexed by the non-negative status returned from dequeueOutputBuffer, and refreshed when the
     * codec reports that the buffers changed.
     */
    private ByteBuffer[] outputBuffers;

    @Override
    @Nullable
    File encodeFrames(
            @NonNull Context context,
            @NonNull CaptureConfig captureConfig,
            @NonNull List<File> frames
    ) {
        File file = encodeWithSettings(context, captureConfig, frames, true);
        // The fallback runs only if the failed attempt actually put a profile and level on the
        // format. A null from a run without them is returned as it is.
        if (file == null && useCustomProfile) {
            Logger.debug("Failed to encode with custom profile/level combination. Attempting again without these settings");
            file = encodeWithSettings(context, captureConfig, frames, false);
        }
        return file;
    }

    @Nullable
    private File encodeWithSettings(
            @NonNull Context context,
            @NonNull CaptureConfig captureConfig,
            @NonNull List<File> frames,
            boolean useCustomProfile
    ) {
        // The same fields serve the first attempt and the fallback, so each run resets them here.
        job = captureConfig;
        encodedFrames = 0;
        trackIndex = 0;
        int frameIndex = 0;
        boolean lastFrameFed = false;
        this.useCustomProfile = useCustomProfile;

        int frameRate = captureConfig.getFrameRate();

        try {
            MediaFormat format = createMediaFormat(
                    captureConfig.getWidth(),
                    captureConfig.getHeight(),
                    frameRate,
                    useCustomProfile
            );

            if (format == null) {
                Logger.reportException(new Exception("Unable to create MediaFormat"));
                return null;
            }

            codec = createCodec(format);
            if (codec == null) {
                return null;
            }

            // The input surface must be created after configure and before start. Frames reach the
            // codec by being drawn onto this surface, not through input buffers.
            inputSurface = new SurfaceRenderer(codec.createInputSurface());
            codec.start();

            File file = getFormat().getTempFile(context, captureConfig.getIdentifier());

            // A file left by an earlier run is removed. A failed delete is only logged, and the
            // muxer still opens the same path.
            if (!GarladorUtils.deleteFile(file)) {
                Logger.debug("Unable to delete previous MP4 file.");
            }

            try {
                muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException exception) {
                Logger.reportExceptionWithContext("MP4 output isn't supported on this device", exception);
                return null;
            } catch (IOException exception) {
                Logger.debugFormatted("Error creating MP4 file: %s", Logger.stackTraceToString(exception));
                return null;
            }

            inputSurface.makeCurrent();
            BitmapFactory.Options options = createReusableOptions(
                    captureConfig.getWidth(),
                    captureConfig.getHeight()
            );
            boolean encodingComplete = false;

            outputBuffers = codec.getOutputBuffers();

            // Each pass feeds at most one frame and drains at most one output event. For example,
            // with 3 files the passes feed indices 0, 1 and 2, and then only drain until an
            // end-of-stream buffer appears. An empty list makes frames.get(0) throw, which lands
            // in the catch below and yields null.
            while (!encodingComplete) {
                if (!lastFrameFed) {
                    lastFrameFed = encodeFrame(context, options, frames, frameRate, frameIndex);
                    frameIndex++;
                }
                encodingComplete = drainEncoder();
            }

            // Counts both the files that failed to decode and the frames whose drawFrame returned
            // false.
            Logger.annotateInt("failedFrames", frames.size() - encodedFrames);

            if (encodedFrames > 0) {
                // At least one frame was encoded, consider this a success
                return file;
            } else {
                return null;
            }

        } catch (RuntimeException exception) {
            Logger.reportExceptionWithContext("Exception during encoding", exception);
        } finally {
            release();
        }
        return null;
    }

    @Override
    boolean isReady(@NonNull Context context, @NonNull String recordingId) {
        // Ready means the output file for the recording exists and is not empty.
        File file = getFormat().getOutputFile(context, recordingId);
        return file.exists() && file.length() > 0;
    }

    @Override
    ShareFormat getFormat() {
        return ShareFormat.MP4;
    }

    @Nullable
    private MediaCodecInfo findAvcEncoder() {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            // Search for H.264 (known as AVC on Android)
            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    return info;
                }
            }
        }

        Logger.reportException(new Exception("Unable to get MediaCodecInfo"));
        return null;
    }

    @Nullable
    MediaFormat createMediaFormat(int width, int height, int frameRate, boolean useCustomProfile) {
        MediaCodecInfo codecInfo = findAvcEncoder();
        if (codecInfo == null) {
            return null;
        }

        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);

        int profile = -1;
        int level = -1;

        if (useCustomProfile) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                if (allowedProfiles.contains(profileLevel.profile)) {
                    if (profileLevel.profile > profile) {
                        profile = profileLevel.profile;
                        level = profileLevel.level;
                        Logger.annotateInt("mp4Profile", profile);
                        Logger.annotateInt("mp4Level", level);
                    }
                }
            }
        }

        // For example, 721x1281 becomes 720x1280.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, align16(width), align16(height));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FORMAT);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL);

        if (profile > -1 && level > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        } else {
            // No allowed profile was picked, or none was asked for. The run is marked as using no
            // custom profile, so encodeFrames will not retry.
            this.useCustomProfile = false;
        }

        return format;
    }

    @Nullable
    MediaCodec createCodec(@NonNull MediaFormat format) {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException exception) {
            Logger.reportExceptionWithContext("Unable to create H.264 codec on this device", exception);
            return null;
        }

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception exception) {
            String context = "Unable to configure MP4 codec on this device";
            // On API 23 and up, the CodecException's error code and diagnostic info are added to
            // the report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && exception instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) exception;
                Logger.debugFormatted(
                        "Caught codec exception during configuration %d: %s\n %s",
                        codecException.getErrorCode(),
                        codecException.getDiagnosticInfo(),
                        Logger.stackTraceToString(exception)
                );
                context += "\nException code: " + codecException.getErrorCode() + "\nDiagnostic info: " + codecException.getDiagnosticInfo();
            }
            Logger.reportExceptionWithContext(context, exception);
            codec.release();
            codec = null;
        }
        return codec;
    }

    /**
     * Decodes the frame at index and draws it with a timestamp derived from encodedFrames. Once
     * the last index has been handled, it signals end of input and returns true, whether or not
     * that file decoded.
     */
    private boolean encodeFrame(Context context, BitmapFactory.Options options, List<File> frames, int frameRate, int index) {
        boolean isLast = index == frames.size() - 1;
        File frameFile = frames.get(index);
        Bitmap bitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath(), options);
        // An undecodable file is skipped without counting it. The next drawn frame takes the
        // timestamp this one would have had.
        if (bitmap == null) {
            Logger.debug("Unable to decode frame to bitmap, skipping");

            if (isLast) {
                // Encoding must be completed immediately due to missing frame
                codec.signalEndOfInputStream();
            }

            return isLast;
        }

        if (inputSurface == null) {
            throw new IllegalStateException("InputSurface doesn't exist");
        }
        long ptsNanos = ptsNanos(encodedFrames, frameRate);

        // Only the last frame gets the overlay, and only when the config asks for one.
        Bitmap processedBitmap = isLast && job.hasOverlay()
                ? withLastFrameOverlay(context, job, bitmap)
                : bitmap;

        if (inputSurface.drawFrame(processedBitmap, ptsNanos)) {
            encodedFrames++;
        }

        if (isLast) {
            // The extra frames must be drawn before end of input is signalled, because the codec
            // takes no input after that.
            queueLastFrames(ptsNanos);
            codec.signalEndOfInputStream();
        }

        return isLast;
    }

    // Shows the last frame longer by queueing extra empty frames after it
    private void queueLastFrames(long currentTime) {
        // Nothing extra is queued when the delay is below 1.
        if (job.getLastFrameDelay() >= 1) {
            // Integer math: at 30 fps, 1000 / 30 = 33, and 33 * 500 = 16500. The next line
            // multiplies by 1000, giving 16,500,000 ns, about half a frame interval.
            long durationNs = 1000 / job.getFrameRate() * (1000 / 2);
            durationNs = durationNs * 1000;
            // The first extra frame lands the last frame delay after the last real frame. The delay
            // is converted to ns.
            currentTime += job.getLastFrameDelay() * 1000000L;

            // Draining between draws lets the codec emit output while the extra frames go in. The
            // results are ignored, since end of input has not been signalled yet.
            drainEncoder();

            inputSurface.drawFrame(null, currentTime);

            drainEncoder();

            currentTime += durationNs;

            inputSurface.drawFrame(null, currentTime);

            drainEncoder();
        }
    }

    /**
     * Waits up to 500,000 µs (500 ms) for one output event and handles it. Returns true only when
     * a real output buffer carries the end-of-stream flag.
     */
    private boolean drainEncoder() {
        boolean encodingComplete = false;
        int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 500_000);

        // This is read before the status is known, but it is only used further down for a real
        // buffer index.
        boolean done = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
            return encodingComplete;
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The muxer can only start once the codec's actual output format is known. The track
            // is therefore added and the muxer started here, before any sample is written.
            trackIndex = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
            return encodingComplete;
        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Logger.debug("Timed out waiting for OutputBuffer, requeueing");
            return encodingComplete;
        }

        if (encoderStatus >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // Codec config, not valid
                bufferInfo.size = 0;
            }

            // position and limit mark out the encoded bytes within the buffer before they are
            // written.
            if (bufferInfo.size > 0) {
                ((Buffer) outputBuffers[encoderStatus]).position(bufferInfo.offset);
                ((Buffer) outputBuffers[encoderStatus]).limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(trackIndex, outputBuffers[encoderStatus], bufferInfo);
            }

            // Clear the buffer to get more input
            codec.releaseOutputBuffer(encoderStatus, false);

            encodingComplete = done;
        } else {
            // Any other negative status aborts the run. encodeWithSettings catches this and
            // returns null.
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        return encodingComplete;
    }

    /**
     * Releases the surface, the muxer and the codec in that order. Each has its own try, so a
     * failure in one is reported and the others are still released.
     */
    private void release() {
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException exception) {
                Logger.reportExceptionWithContext("Caught exception trying to release input surface", exception);
            }
        }

        if (muxer != null) {
            try {
                // stop() throws if the muxer was never started. The muxer is released all the same
                // and the exception is caught here.
                try {
                    muxer.stop();
                } finally {
                    muxer.release();
                }
            } catch (RuntimeException exception) {
                Logger.reportExceptionWithContext("Caught exception trying to release media muxer", exception);
            }
        }

        if (codec != null) {
            try {
                codec.flush();
                codec.stop();
                codec.release();
            } catch (RuntimeException exception) {
                Logger.reportExceptionWithContext("Caught exception trying to release codec", exception);
            }
        }
    }

    /**
     * Presentation time is index times one billion divided by the frame rate, computed in long.
     * For example, frame 3 at 30 fps gives 100,000,000 ns. A frame rate of 0 throws
     * ArithmeticException.
     */
    private static long ptsNanos(int frameIndex, int frameRate) {
        final long KILO = 1000L;
        final long MILLION = KILO * KILO;
        final long BILLION = KILO * MILLION;
        return (frameIndex * BILLION) / frameRate;
    }

    /**
     * Rounds down to a multiple of 16: 721 gives 720, 720 stays 720, and any value below 16 gives
     * 0.
     */
    static int align16(int size) {
        return size - (size % 16);
    }
}
