package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A class that saves frames in a frame buffer by assuming all frames have equal importance.
 * Frames are stored and deleted spaced evenly apart, using a temporal sampling rate scheme.
 *
 */
class TimelapseBuffer extends OverflowStrategy {
    /**
     * The total frame buffer limit.
     */
    transient int maxFrames;

    /**
     * The directory in which recording frames are stored.
     */
    transient File bufferDirectory;

    /**
     * The root app directory.
     */
    transient File rootDirectory;

    /**
     * The directory abstraction used to internally save frames.
     */
    transient FrameDirectory frameDirectory;

    /**
     * The sampling rate: only every rate-th frame is stored.
     */
    transient int rate;

    /**
     * The number of the latest frame seen.
     */
    transient int frameNumber;

    /**
     * The number of frames that must pass before a new frame can be stored.
     */
    transient int framesBeforeStorage;

    /**
     * The current number of frames available in the frame buffer.
     */
    transient int framesOnDisk;

    protected TimelapseBuffer(Context context) {
        super(context);

        rootDirectory = GarladorUtils.garladorDir(context);
    }

    @Override
    public void configure(CaptureConfig config) {
        bufferDirectory = GarladorUtils.existingRecordingDir(context, config.getIdentifier());
        frameDirectory = new FrameDirectory(bufferDirectory);
        framesBeforeStorage = 1;
        rate = 1;
        // Starts at -1 so the first frame seen is numbered 0.
        frameNumber = -1;
        maxFrames = config.getMaxFrames();
    }

    @Override
    public String getName() {
        return "timelapse";
    }

    /**
     * Returns a map representation of the timelapse buffer state.
     *
     * @return a map with key => value representations of the objects state
     */
    @Override
    public Map<String, String> getState() {
        Map<String, String> map = new HashMap<>();

        map.put("maxFrames", String.valueOf(maxFrames));
        // Throws NullPointerException if called before configure or restoreState has set
        // bufferDirectory.
        map.put("bufferDirectory", bufferDirectory.getPath());
        map.put("garladorDirectory", rootDirectory.getPath());
        map.put("rate", String.valueOf(rate));
        map.put("framesBeforeNextStorage", String.valueOf(framesBeforeStorage));
        map.put("frameNumber", String.valueOf(frameNumber));
        map.put("framesOnDisk", String.valueOf(framesOnDisk));

        return map;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.ENGLISH,
                "TimelapseBuffer(frameNumber=%d, rate=%d, " +
                        ", framesBeforeStorage=%d, framesOnDisk=%d)",
                frameNumber,
                rate,
                framesBeforeStorage,
                framesOnDisk
        );
    }

    /**
     * Restores the buffer state based on the provided map.
     *
     * @param values the map of values used to restore the buffer state.
     */
    public void restoreState(Map<String, String> values) {
        // Every key must be present and numeric: a missing key makes new File throw
        // NullPointerException, and Integer.valueOf throws NumberFormatException.
        rootDirectory = new File(values.get("garladorDirectory"));
        rate = Integer.valueOf(values.get("rate"));
        framesBeforeStorage = Integer.valueOf(values.get("framesBeforeNextStorage"));
        frameNumber = Integer.valueOf(values.get("frameNumber"));
        framesOnDisk = Integer.valueOf(values.get("framesOnDisk"));
        bufferDirectory = new File(values.get("bufferDirectory"));
        frameDirectory = FrameDirectory.create(bufferDirectory);
        maxFrames = Integer.valueOf(values.get("maxFrames"));
    }

    @Override
    public boolean accepts(CaptureConfig config, boolean forceAdd) {
        // Counts down once per call; when not forced, storage is allowed only once this reaches
        // 0 or less.
        framesBeforeStorage -= 1;
        if (forceAdd) {
            framesBeforeStorage = 0;
            // When forced, the frame number jumps to the next multiple of rate, so every
            // stored frame lands on the current sampling grid: frameNumber 5 with rate 4 becomes
            // 8.
            frameNumber += rate - (frameNumber % rate);
        } else {
            frameNumber += 1;
        }

        return framesBeforeStorage <= 0;
    }

    @Override
    public void onFrame(Frame frame, String recordingId) {
        frameDirectory.saveFrame(frame, frameNumber);
        framesOnDisk += 1;

        // Lets the buffer grow to a third over maxFrames before thinning, so with maxFrames 30 the
        // thinning starts at 41 frames on disk.
        int maxFramesOnDisk = 4 * maxFrames / 3;
        if (framesOnDisk > maxFramesOnDisk) {
            // Doubling the rate and deleting the frames between the new multiples halves the
            // frames on disk. The cap of 2^20 keeps rate from overflowing.
            rate = (int) Math.min(rate * 2, Math.pow(2, 20));
            dropFrames();
        }

        // The number of frames left until the next multiple of rate, which is where the next
        // stored frame should fall.
        framesBeforeStorage = rate - (frameNumber % rate);
    }

    @Override
    public int getPriority() {
        return framesOnDisk;
    }

    @Override
    public List<File> getFiles() {
        return frameDirectory.listFrames();
    }

    /**
     * Delete a particular number of frames from the frame buffer
     * using a timelapse utility - an interval-based approach that compresses the video
     * spanning the recording session.
     */
    private void dropFrames() {
        int count = frameDirectory.deleteFrames(frameNumber, rate);
        framesOnDisk -= count;
    }
}
